/*
 * Shows a search box with a suggestion list beside a child result list, and opens a chosen query
 * or URL in a new tab before removing itself. While the box is empty or the device is offline, the
 * list shows saved history, which can be swiped away; otherwise a background task fetches remote
 * suggestions and puts matching history ahead of them. Every change to the list goes through
 * setupAdapter, which replaces the adapter and touch helper. History lives in the shared
 * SearchHistoryStore: onViewCreated loads it, searchAndOpen prepends and persists new entries, and
 * onDestroyView empties the in-memory list.
 */
package co.bribetix.android.ohajiki.history2

import android.content.ContentValues
import android.net.Uri
import android.os.AsyncTask
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.decodeBase64Utf8
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.getFragmentColorRes
import co.bribetix.android.ohajiki.getScreenSize
import co.bribetix.android.ohajiki.getStatusBarHeight
import co.bribetix.android.ohajiki.isNetworkConnected
import co.bribetix.android.ohajiki.database.LinkItemFragment
import co.bribetix.android.ohajiki.navigation.DarknessMode
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.SearchEngine
import co.bribetix.android.ohajiki.navigation.applyBackground
import co.bribetix.android.ohajiki.navigation.applyTextColor
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.touch.ItemStateListener
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import kotlinx.android.synthetic.main.fragment_search.*
import org.json.JSONArray
import org.json.JSONException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

class SearchFragment : Fragment() {
    /**
     * Replaced as a whole rather than edited, so setupAdapter must run after each replacement for
     * the list to show it.
     */
    private var suggestions: MutableList<String> = mutableListOf()

    private var resultFragment: LinkItemFragment? = null

    /**
     * True while the list holds history only; setupAdapter copies it into the swipe switch, so
     * only history rows can be swiped away.
     */
    private var historyMode: Boolean = false

    private var itemTouchHelper: ItemTouchHelper? = null

    private var adapter: SuggestionAdapter? = null

    /**
     * Read once per instance with a default of true, and used only to tint the search box; the
     * backgrounds follow DarknessMode.enabled instead.
     */
    private val darkTheme = AppSettings.getBoolean(AppSettings.darknessModeKey, true)

    /**
     * Built once per fragment with the client parameter; fetchSuggestions adds the q parameter to
     * a copy for each request.
     */
    private val baseUrl: Uri = Uri.parse(decodeBase64Utf8(""))
        .buildUpon()
        .appendQueryParameter("client", "firefox")
        .build()

    companion object : TaggedFragment<SearchFragment> {
        private val fragmentClass = SearchFragment::class

        override val tag: String = ""

        // These companion fields outlive each fragment instance, so the last query and its time
        // carry over to the next time the search screen opens.
        var lastQuery: String = ""
        private var lastSearchTime: Date? = null
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Skipped once the fragment is detached. Otherwise builds a fresh adapter from the current
     * suggestions and a new swipe helper whose swipe switch follows historyMode.
     */
    private fun setupAdapter() {
        if (isAdded) {
            adapter = SuggestionAdapter(suggestions)
            suggestionView.adapter = adapter

            val callback = HistoryTouchCallback(adapter!!)
            callback.swipeEnabled = historyMode
            // The previous helper still holds the previous adapter's rows: detach it first.
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper?.attachToRecyclerView(suggestionView)
        }
    }

    /**
     * Sorts history newest first, keeps queries containing the text, then sorts by match position;
     * the second sort is stable, so ties stay newest first. For "ab", "xab" (index 1) and "abc"
     * (index 0) come out as "abc", "xab".
     */
    private fun filterHistory(query: String): List<String> {
        return SearchHistoryStore.getInstance().entries
            .sortedWith(HistoryDateComparator())
            .map { it.query }
            .filter { it.indexOf(query) >= 0 }
            .sortedWith(QueryPositionComparator(query))
    }

    @Throws(JSONException::class)
    private fun parseSuggestions(suggestions: MutableList<String>, response: JSONArray) {
        // Only a two-element response, the query followed by an array of strings, yields
        // suggestions; a response of any other length adds nothing.
        if (response.length() == 2) {
            val list = response.getJSONArray(1)
            for (i in 0 until list.length()) {
                suggestions.add(list[i] as String)
            }
        }
    }

    @Throws(IOException::class)
    private fun fetchBytes(urlSpec: String): ByteArray {
        val url = URL(urlSpec)
        val connection = url.openConnection() as HttpURLConnection
        return try {
            val out = ByteArrayOutputStream()
            val input: InputStream = connection.inputStream
            // Any status other than 200 becomes an IOException naming the URL, which
            // fetchSuggestions catches.
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("${connection.responseMessage}: with $urlSpec")

            val buffer = ByteArray(1024)
            var bytesRead = input.read(buffer)
            while (bytesRead > 0) {
                out.write(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
            out.close()
            out.toByteArray()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Blocking network call, so it runs from SuggestionTask's background thread. Network and parse
     * failures are swallowed, so an empty result means either no suggestions or an error, and the
     * caller treats both as history mode.
     */
    fun fetchSuggestions(query: String): MutableList<String> {
        val suggestions = mutableListOf<String>()
        try {
            val url = baseUrl.buildUpon().appendQueryParameter("q", query).toString()
            val suggestionsArray = JSONArray(String(fetchBytes(url), Charsets.UTF_8))
            parseSuggestions(suggestions, suggestionsArray)
        } catch (e: IOException) {
        } catch (e: JSONException) {
        }
        return suggestions
    }

    private inner class SuggestionTask(private val query: String?) :
        AsyncTask<Void?, Void?, MutableList<String>>() {
        override fun doInBackground(vararg params: Void?): MutableList<String> {
            return fetchSuggestions(query ?: "")
        }

        /**
         * Runs on the main thread after the fetch. The view and adapter checks drop the result if
         * the fragment's view was torn down in the meantime.
         */
        override fun onPostExecute(items: MutableList<String>) {
            view ?: return
            adapter ?: return

            val query: CharSequence? = searchView.query
            if (query?.isEmpty() != true) {
                // History is filtered by the box's current text rather than by the task's query,
                // so matches reflect the latest typing.
                val text = searchView.query?.toString() ?: ""
                val historyItems: MutableList<String> =
                    if (text != "") filterHistory(text).toMutableList() else mutableListOf()
                historyItems.addAll(items)

                // distinct keeps the first occurrence, so a query found both in history and
                // remotely appears once, at its history position. For example, history ["cat"]
                // plus remote ["cat", "car"] gives ["cat", "car"].
                suggestions = historyItems.distinct().toMutableList()
                // Swipe-to-delete is enabled only when the fetch returned nothing, so remote
                // suggestions are never passed to removeEntry.
                historyMode = items.isEmpty()
                setupAdapter()
            }
        }
    }

    private inner class SuggestionAdapter : RecyclerView.Adapter<SuggestionAdapter.SuggestionHolder>, ItemTouchAdapter {
        private var items: MutableList<String> = mutableListOf()

        constructor(items: MutableList<String>) : super() {
            this.items = items
            // Short lists are padded with blank rows
            if (this.items.size <= 20) {
                val emptyList = mutableListOf<String>()
                // The range is inclusive. Five items get 16 blanks, for 21 rows; a list of exactly
                // 20 gets one blank.
                for (n in this.items.size..20) {
                    emptyList.add("")
                }
                this.items = this.items.plus(emptyList).toMutableList()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionHolder {
            val view = LayoutInflater.from(activity)
                .inflate(R.layout.item_suggestion, parent, false)
            return SuggestionHolder(view)
        }

        override fun onBindViewHolder(holder: SuggestionHolder, position: Int) {
            val suggestion = items[position]
            holder.suggestion = suggestion
            holder.textView.text = suggestion
            holder.textView.applyTextColor()
            // Even positions get one background and odd positions the other, which stripes the
            // rows.
            holder.itemView.applyBackground(holder.adapterPosition % 2 == 0)
        }

        override fun getItemCount(): Int = items.size

        /**
         * A blank padding row cannot be deleted; notifying a change redraws it, so the swiped row
         * returns. A real row is removed from the store and from this list.
         */
        override fun dismissItem(position: Int) {
            val key = items[position]
            if (key.isEmpty()) {
                adapter?.notifyItemChanged(position)
            } else {
                SearchHistoryStore.getInstance().removeEntry(key)
                items.removeAt(position)
                adapter?.notifyItemRemoved(position)
            }
        }

        /**
         * Reports every drag as accepted without reordering anything.
         */
        override fun moveItem(fromPosition: Int, toPosition: Int): Boolean = true

        inner class SuggestionHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener,
            ItemStateListener {
            lateinit var suggestion: String
            val textView: TextView = itemView.findViewById(R.id.textView)

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Taps on blank rows are ignored. Setting the query without submitting only fills the
             * box, which fires onQueryTextChange and refreshes the suggestions without opening
             * anything.
             */
            override fun onClick(v: View) {
                if (suggestion.isNotEmpty()) {
                    searchView.requestFocus()
                    searchView.setQuery(suggestion, false)
                }
            }

            override fun onSelected() {}
            override fun onCleared() {}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: android.os.Bundle?) {
        // Lays content behind the status bar; the wrapper's top margin below then pushes it back
        // down by the status bar height.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Resize mode makes the window insets carry the keyboard height, which the insets listener
        // turns into bottom padding so the list stays above the keyboard.
        activity.window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        wrapper.layoutParams =
            RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                topMargin = context.getStatusBarHeight()
            }

        wrapper.setOnApplyWindowInsetsListener { _, insets ->
            wrapper.setPadding(
                0, 0, 0, insets.systemWindowInsetBottom
            )
            insets
        }

        wrapper.setBackgroundColor(
            getFragmentColorRes(
                if (DarknessMode.enabled) R.color.black else R.color.white
            )
        )

        suggestionView.setBackgroundColor(
            getFragmentColorRes(
                if (DarknessMode.enabled) R.color.gray4 else R.color.white
            )
        )

        suggestionView.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // Loads the persisted history newest first into the shared store. onDestroyView empties it
        // again, so each showing rereads the database.
        SearchHistoryStore.getInstance().entries =
            SearchHistoryStore.getInstance().loadEntries().sortedWith(SearchHistoryStore.DateDescendingComparator()).toMutableList()

        searchView.setIconifiedByDefault(false)
        searchView.isIconified = false
        searchView.isFocusable = true
        searchView.onFocusChangeListener = NoOpFocusListener

        searchView
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                private var previousText = ""

                override fun onQueryTextSubmit(query: String?): Boolean {
                    val query = query?.trim() ?: ""
                    // Only an http or https address without whitespace that URLUtil also accepts
                    // is opened directly, with null history so it is not saved. Any other text
                    // goes to the selected search engine and is recorded.
                    if (query.matches("^https?://[^\\s]+$".toRegex()) &&
                        URLUtil.isValidUrl(query)
                    ) {
                        searchAndOpen(query, null)
                    } else {
                        val searchEngine = SearchEngine.findByOffset(AppSettings.getSearchEngine())
                        val searchUrl = searchEngine.buildSearchUrl(query)
                        searchAndOpen(searchUrl, query)
                    }
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    val newText = newText?.replace("".toRegex(), "")?.trim() ?: ""

                    if (newText.isEmpty()) {
                        historyMode = true
                        suggestions = SearchHistoryStore.getInstance().entries.map { it.query }.toMutableList()
                        setupAdapter()
                    } else if (!context.isNetworkConnected()) {
                        historyMode = true
                        suggestions = SearchHistoryStore.getInstance().entries.map { it.query }.toMutableList()
                        setupAdapter()
                    } else {
                        // Each change typed while connected starts a new task, and each task that
                        // finishes rebuilds the list.
                        SuggestionTask(newText).execute()
                    }
                    previousText = newText
                    return true
                }
            })

        // The last query is forgotten after five minutes
        if (lastSearchTime != null && Date().time - lastSearchTime!!.time > 5 * 60 * 1000) {
            lastQuery = ""
        }

        // The text listener is already installed, so restoring the query runs the same suggestion
        // path as typing it.
        searchView.setQuery(lastQuery, false)

        // A LinkItemFragment restored by the child manager is kept, and resultFragment then stays
        // null.
        val fragment = childFragmentManager.findFragmentById(R.id.rv)
        if (fragment !is LinkItemFragment) {
            resultFragment = LinkItemFragment()
            childFragmentManager.beginTransaction().replace(R.id.rv, resultFragment!!).commit()
        }
        // On a screen 360dp wide or less the result list is 120dp wide; on wider screens it is
        // 180dp.
        val resultListWidth = if (context.getScreenSize().x <= dipToPx(360)) {
            dipToPx(120)
        } else {
            dipToPx(180)
        }
        rv.layoutParams =
            RelativeLayout.LayoutParams(resultListWidth, MATCH_PARENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
        val rootLayout = view as RelativeLayout
        // Runs once after the first layout to show the full history in swipeable mode, then
        // unregisters itself.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                historyMode = true
                suggestions = SearchHistoryStore.getInstance().entries.map { it.query }.toMutableList()
                setupAdapter()
                rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // These ids belong to the SearchView's own internal layout; the as? casts skip tinting
        // when a view is missing or of another type.
        val searchPlate: View? = searchView.findViewById(R.id.search_src_text)
        val searchClose: View? = searchView.findViewById(R.id.search_close_btn)
        val searchMagIcon: View? = searchView.findViewById(R.id.search_mag_icon)

        // --- 検索ボックスだけテーマ色に合わせる ---
        if (darkTheme) {
            searchView.setBackgroundColor(
                getFragmentColorRes(R.color.gray3) // 濃ねずみ背景
            )
            (searchPlate as? EditText)?.apply {
                setTextColor(getFragmentColorRes(R.color.grayE))
                setHintTextColor(getFragmentColorRes(R.color.grayA))
            }
            (searchClose as? ImageView)?.setColorFilter(getFragmentColorRes(R.color.grayE))
            (searchMagIcon as? ImageView)?.setColorFilter(getFragmentColorRes(R.color.grayE))
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Drops only the in-memory list; the rows stay in the database for the next onViewCreated
        // to reload.
        SearchHistoryStore.getInstance().entries = mutableListOf()

        // Returns the window to pan mode and to fullscreen with the status bar hidden.
        activity.window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        activity.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)

        super.onDestroyView()
    }

    fun searchAndOpen(url: String, history: String? = null) {
        // Without an activity it returns before recording or opening anything.
        val fragmentManager: FragmentManager = activity?.supportFragmentManager ?: return

        if (history != null) {
            val sanitized = history.replace("".toRegex(), " ").trim()
            // Keeps the raw text and the time, so the next screen can restore the query within
            // five minutes.
            lastQuery = history
            lastSearchTime = java.util.Date()
            if (sanitized.isNotEmpty()) {
                val store = SearchHistoryStore.getInstance()
                val entry = SearchHistory(history.replace("".toRegex(), " ").trim(), Date())
                // Removing any entry with the same query before adding at the front moves a
                // repeated search to the top instead of duplicating it. The database gets a new
                // row with the query and the time in milliseconds.
                store.removeEntry(entry.query)
                store.entries.add(0, entry)

                store.database.insert(
                    SearchHistoryDB.tableName,
                    null,
                    ContentValues().apply {
                        put(SearchHistoryDB.queryColumn, entry.query)
                        put(SearchHistoryDB.dateColumn, entry.date.time)
                    }
                )
            }
        }
        activity?.sendOpenUrlIntent(url, OpenMode.OPEN_IN_NEW_TAB)
        searchView.clearFocus()
        // Removes this fragment after handing off the URL, which in turn runs onDestroyView.
        fragmentManager.beginTransaction().remove(this).commit()
    }
}
