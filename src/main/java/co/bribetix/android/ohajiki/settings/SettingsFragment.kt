/*
 * Shows the browser's settings screen as a single-column list and writes each change straight into
 * AppSettings. SettingsAdapter renders a fixed list of SettingItem values. Each item's viewType
 * picks the row layout in onCreateViewHolder and the wiring in onBindViewHolder: a switch,
 * alignment buttons, a user-agent field, a search-engine spinner, a plain tappable row or a note.
 * Several things persist across the fragment's life: the scroll offset is kept in the companion
 * between instances, and a local broadcast goes out on every stop. The location switch continues
 * in onRequestPermissionsResult, which updates the stored flag and rebinds the list.
 */
package co.bribetix.android.ohajiki.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import co.bribetix.android.ohajiki.AnalyticsManager
import co.bribetix.android.ohajiki.Alignment
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.activity.EditCircleButtonActivity
import co.bribetix.android.ohajiki.activity.EditLinkItemActivity
import co.bribetix.android.ohajiki.navigation.BlockMode
import co.bribetix.android.ohajiki.navigation.BlockPolicy
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.SearchEngine
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.getActionClearAllWebData
import co.bribetix.android.ohajiki.getActionSettingsChanged
import co.bribetix.android.ohajiki.switchPref
import co.bribetix.android.ohajiki.buttonPositionPref
import co.bribetix.android.ohajiki.deleteAllPref
import co.bribetix.android.ohajiki.openPref
import co.bribetix.android.ohajiki.defaultSearchEnginePref
import co.bribetix.android.ohajiki.keyName
import co.bribetix.android.ohajiki.keyValue
import co.bribetix.android.ohajiki.getFragmentString
import co.bribetix.android.ohajiki.licensePref
import co.bribetix.android.ohajiki.pageHistoryPref
import co.bribetix.android.ohajiki.searchHistoryPref
import co.bribetix.android.ohajiki.webDataPref
import co.bribetix.android.ohajiki.getAppVersionName
import co.bribetix.android.ohajiki.hasFineLocationPermission
import co.bribetix.android.ohajiki.history.HistoryDatabase
import co.bribetix.android.ohajiki.openAppSettings
import co.bribetix.android.ohajiki.openPicturesFolder
import co.bribetix.android.ohajiki.playClickSound
import co.bribetix.android.ohajiki.history2.SearchHistoryStore
import co.bribetix.android.ohajiki.history2.SearchHistoryDB
import co.bribetix.android.ohajiki.history2.SearchFragment
import co.bribetix.android.ohajiki.showToast

class SettingsFragment : Fragment() {

    /**
     * The companion supplies the tag through TaggedFragment and holds state that outlives any
     * single fragment instance.
     */
    companion object : TaggedFragment<SettingsFragment> {
        private val fragmentClass = SettingsFragment::class
        override val tag = "UpUroLacPtttAKrysYxFfVu8"
        /**
         * Lives in the companion rather than the instance, so a newly created SettingsFragment in
         * the same process reopens at the offset the previous one saved in onPause.
         */
        private var scrollOffset = 0
    }

    /**
     * Passed to requestPermissions for the location permission; onRequestPermissionsResult handles
     * only results carrying this code and hands the rest to the superclass.
     */
    private val requestCode = 6341

    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: SettingsAdapter

    /**
     * Lazily created map from view id to the view found under the root; onDestroyView empties it
     * so no view from a destroyed hierarchy is handed out later.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Builds the list in code instead of inflating it: the RecyclerView is added to the wrapper,
     * given a one-span vertical grid, divider decoration and adapter, and then the saved scroll
     * offset is reapplied after the first layout.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        (findCachedViewById(R.id.wrapper) as RelativeLayout).background = ContextCompat.getDrawable(activity, android.R.color.holo_orange_dark)

        // setHasFixedSize is allowed here because the item list never changes size while the
        // screen is shown.
        recyclerView = RecyclerView(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.setBackgroundColor(ContextCompat.getColor(activity, R.color.grayE))
        (findCachedViewById(R.id.wrapper) as RelativeLayout).addView(recyclerView)
        recyclerView.layoutManager = GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)
        // Width and height both match the parent, so the list fills the wrapper.
        recyclerView.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        recyclerView.addItemDecoration(DividerDecoration(context))

        adapter = SettingsAdapter()
        recyclerView.adapter = adapter

        val relative = view as RelativeLayout
        // Waits for a global layout pass because scrolling before the rows are measured would have
        // no content to move through.
        relative.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Restore the scroll position saved in onPause once the list is laid out
                recyclerView.post {
                    recyclerView.scrollBy(0, scrollOffset)
                }
                // Removing the listener right away means the saved offset is applied once per
                // created view, not on every later layout.
                relative.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        // Saved here, so the offset reflects the last position the user saw before leaving; the
        // next onViewCreated scrolls by this many pixels.
        scrollOffset = recyclerView.computeVerticalScrollOffset()
    }

    override fun onStop() {
        // Sent on every stop, whether or not anything changed, so listeners elsewhere in the app
        // reload their settings when this screen goes away.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(getActionSettingsChanged()))
        super.onStop()
    }

    /**
     * Only the location switch requests this code. Both branches end with a rebind, so the switch
     * shows the stored flag combined with the real permission state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            this.requestCode -> {
                // The stored flag follows the actual permission state, not grantResults. A denial
                // then offers the system app settings, or Cancel to leave the switch off.
                if (context.hasFineLocationPermission()) {
                    AppSettings.setBoolean(AppSettings.KEY_LOCATION_PERMISSION, true)
                } else {
                    AppSettings.setBoolean(AppSettings.KEY_LOCATION_PERMISSION, false)
                    AlertDialog.Builder(activity).apply {
                        setMessage(R.string.location_permission_move_to_settings)
                        setPositiveButton(R.string.c_settings, { _, _ ->
                            activity.openAppSettings()
                        })
                        setNegativeButton(android.R.string.cancel, { _, _ -> })
                        setCancelable(false)
                    }.create().show()
                }
                // Rebinding recomputes the location switch from KEY_LOCATION_PERMISSION and
                // hasFineLocationPermission, so a refused request shows the switch as off again.
                adapter.notifyDataSetChanged()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the cache forces findCachedViewById to look views up again under the next root
        // view instead of returning views from the destroyed one.
        viewCache?.clear()
    }

    // Looks up views under the fragment's root view, remembering each result
    private fun findCachedViewById(id: Int): View? {
        // The map is created on first use, so calls made before onViewCreated still get an empty
        // map.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cached = viewCache!![id]
        // A null result is stored too, but a stored null fails this check, so a missing id is
        // searched again on every call.
        if (cached == null) {
            // Returns null without caching when the fragment has no view yet or the view has
            // already been destroyed.
            val root = getView() ?: return null
            cached = root.findViewById(id)
            viewCache!![id] = cached
        }
        return cached
    }

    /**
     * Every value in this enum must be handled in the adapter's when blocks, both for the title
     * and for the viewType branch that wires up its row.
     */
    enum class SettingItem constructor (private val code: Int) {
        DARKNESS_MODE(33),
        OPEN_URL_IN_CLIPBOARD(50),
        LONGPRESS_LINK_MENU(51),
        FIX_TAB_AND_BUTTON(52),
        ALLOW_WEBSITE_TO_ACCESS_LOCATION(71),
        ADS_BLOCK(101),
        IMAGE_BLOCK(102),
        CIRCLE_BUTTON_POSITION(211),
        USER_AGENT(221),
        DEFAULT_SEARCH_ENGINE(222),
        EDIT_LINK_ITEM(231),
        EDIT_CIRCLE_BUTTON(232),
        CLEAR_PAGE_HISTORY(251),
        CLEAR_SEARCH_HISTORY(252),
        CLEAR_ALL_WEB_DATA(253),
        OPEN_DOWNLOAD(270),
        OPEN_PERMISSION(271),
        LICENSE(1001),
        PRIVACY_POLICY(1003),
        NOTE(1009)
        ;

        companion object

        /**
         * The number chosen here is the adapter's view type. 3 is a switch row, 4 the alignment
         * buttons, 5 the user-agent field, 6 the spinner, 9 the note and 0 a plain tappable row.
         * onCreateViewHolder and onBindViewHolder test the same numbers, so all three places must
         * change together.
         */
        val viewType: Int
            get() {
                return when (this) {
                    SettingItem.DARKNESS_MODE, SettingItem.OPEN_URL_IN_CLIPBOARD, SettingItem.LONGPRESS_LINK_MENU,
                    SettingItem.FIX_TAB_AND_BUTTON, SettingItem.ALLOW_WEBSITE_TO_ACCESS_LOCATION, SettingItem.ADS_BLOCK, SettingItem.IMAGE_BLOCK -> 3
                    SettingItem.CIRCLE_BUTTON_POSITION -> 4
                    SettingItem.USER_AGENT -> 5
                    SettingItem.DEFAULT_SEARCH_ENGINE -> 6
                    SettingItem.EDIT_LINK_ITEM, SettingItem.EDIT_CIRCLE_BUTTON, SettingItem.CLEAR_PAGE_HISTORY,
                    SettingItem.CLEAR_SEARCH_HISTORY, SettingItem.CLEAR_ALL_WEB_DATA, SettingItem.OPEN_DOWNLOAD,
                    SettingItem.OPEN_PERMISSION, SettingItem.LICENSE, SettingItem.PRIVACY_POLICY -> 0
                    SettingItem.NOTE -> 9
                }
            }

    }

    /**
     * Draws a line under every visible row and adds extra vertical gaps before particular adapter
     * positions, which splits the list into visual groups.
     */
    private inner class DividerDecoration constructor(context: Context) : RecyclerView.ItemDecoration() {
        private val divider: Drawable = ContextCompat.getDrawable(context, R.drawable.line_divider)!!

        /**
         * The divider spans the full width of the list, because both insets are dipToPx(0).
         */
        override fun onDraw(canvas: Canvas?, parent: RecyclerView?) {
            if (parent != null && canvas != null) {
                val left = dipToPx(0)
                val right = parent.width - dipToPx(0)
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    val params = child.layoutParams as RecyclerView.LayoutParams
                    // The line starts just below the child's bottom margin and is as tall as the
                    // drawable's intrinsic height.
                    val top = child.bottom + params.bottomMargin
                    val bottom = top + divider.intrinsicHeight
                    divider.setBounds(left, top, right, bottom)
                    divider.draw(canvas)
                }
            }
        }

        /**
         * The gaps are tied to adapter positions, not to items. With the current list, position 1
         * is OPEN_URL_IN_CLIPBOARD, 7 is CIRCLE_BUTTON_POSITION, 9 is EDIT_LINK_ITEM, 11 is
         * CLEAR_PAGE_HISTORY and 14 is OPEN_PERMISSION. Reordering items in SettingsAdapter moves
         * the gaps to other rows.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (view != null && outRect != null && parent != null) {
                when (parent.getChildAdapterPosition(view)) {
                    1, 7, 9, 11, 14 -> {
                        outRect.set(0, dipToPx(30), 0, 0)
                    }
                    // Position 17 is the last row, NOTE, which gets 30dp above and 30dp below it.
                    17 -> {
                        outRect.set(0, dipToPx(30), 0, dipToPx(30))
                    }
                }
            }

        }
    }

    /**
     * A single holder class serves every row layout; views a layout lacks are simply null.
     */
    private inner class SettingViewHolder constructor(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Every layout must contain a TextView with id textView, because this cast is not optional
         * and fails otherwise.
         */
        val title: TextView

        /**
         * The switch, the input field and the spinner are looked up with safe casts, so they are
         * null in layouts without them. Binding code reaches them through ?. for that reason.
         */
        var toggleSwitch: Switch?

        var userAgentInput: EditText?

        var searchEngineSpinner: Spinner?

        var item: SettingItem? = null

        init {
            this.title = itemView.findViewById(R.id.textView) as TextView
            this.toggleSwitch = itemView.findViewById(R.id.toggleSwitch) as? Switch
            this.userAgentInput = itemView.findViewById(R.id.inputUA) as? EditText
            this.searchEngineSpinner = itemView.findViewById(R.id.spinner) as? Spinner
            itemView.setOnClickListener(this)
        }

        /**
         * The click listener set in init does nothing. Rows of view type 0 get their real listener
         * in onBindViewHolder, which replaces this one.
         */
        override fun onClick(view: View?) {}

        /**
         * Asks for confirmation before a destructive clear. Only the delete button acts: it runs
         * the clearing step for the given item, logs it under deleteAllPref, and then shows the
         * toast whatever the item is.
         */
        fun showConfirmDialog(message: String,
                              toast: String,
                              item: SettingItem) {
            AlertDialog.Builder(activity).apply {
                setMessage(message)
                setPositiveButton(R.string.c_delete, { _, _ ->
                    when (item) {
                        SettingItem.CLEAR_PAGE_HISTORY -> {
                            HistoryDatabase.getInstance().clearAll()
                            AnalyticsManager.getAnalytics().logEvent(deleteAllPref, Bundle().apply {
                                putString(keyName, pageHistoryPref)
                            })
                        }
                        SettingItem.CLEAR_SEARCH_HISTORY -> {
                            // Both the database table and the store's in-memory list are emptied,
                            // so the cleared entries do not reappear from memory before the next
                            // reload.
                            val store = SearchHistoryStore.getInstance()
                            // With null where-arguments, SQLiteDatabase.delete removes every row
                            // of the table.
                            store.database.delete(SearchHistoryDB.tableName, null, null)
                            store.entries = ArrayList()
                            // Resetting lastQuery keeps SearchFragment from showing the last
                            // search text after the history is gone.
                            SearchFragment.lastQuery = ""
                            AnalyticsManager.getAnalytics().logEvent(deleteAllPref, Bundle().apply {
                                putString(keyName, searchHistoryPref)
                            })
                        }
                        SettingItem.CLEAR_ALL_WEB_DATA -> {
                            // This branch only broadcasts the clear action; the actual clearing is
                            // done by whatever receiver is registered for
                            // getActionClearAllWebData.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(getActionClearAllWebData()))
                            AnalyticsManager.getAnalytics().logEvent(deleteAllPref, Bundle().apply {
                                putString(keyName, webDataPref)
                            })
                        }
                        else -> { }
                    }
                    context.showToast(toast)
                })
                setNegativeButton(null, { _, _ -> })
            }.create().show()
        }
    }

    /**
     * The adapter holds a fixed list and no other state. Each bind reads the current values from
     * AppSettings, so notifyDataSetChanged is enough to show stored changes.
     */
    private inner class SettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * This order is the order on screen, and DividerDecoration's position numbers depend on
         * it.
         */
        private val items: List<SettingItem> = listOf(
                SettingItem.DEFAULT_SEARCH_ENGINE,
                SettingItem.OPEN_URL_IN_CLIPBOARD,
                SettingItem.LONGPRESS_LINK_MENU,
                SettingItem.DARKNESS_MODE,
                SettingItem.ADS_BLOCK,
                SettingItem.IMAGE_BLOCK,
                SettingItem.FIX_TAB_AND_BUTTON,
                SettingItem.CIRCLE_BUTTON_POSITION,
                SettingItem.USER_AGENT,
                SettingItem.EDIT_LINK_ITEM,
                SettingItem.EDIT_CIRCLE_BUTTON,
                SettingItem.CLEAR_PAGE_HISTORY,
                SettingItem.CLEAR_SEARCH_HISTORY,
                SettingItem.CLEAR_ALL_WEB_DATA,
                SettingItem.OPEN_PERMISSION,
                SettingItem.LICENSE,
                SettingItem.PRIVACY_POLICY,
                SettingItem.NOTE
        )

        /**
         * The viewType from getItemViewType chooses the layout; any number not listed, including
         * 0, gets the plain item_settings row.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(activity)
                    .inflate(when (viewType) {
                        9 -> R.layout.item_settings_note
                        3 -> R.layout.item_settings_switch
                        4 -> R.layout.item_settings_button_position
                        5 -> R.layout.item_settings_user_agent
                        6 -> R.layout.item_settings_spinner
                        else -> R.layout.item_settings
                    }, viewGroup, false)
            return SettingViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val e = holder as SettingViewHolder?
            val c = items[position]
            // The item is looked up before this null check, so position must be a valid index into
            // items even when holder is null.
            if (e == null) return
            e.item = c

            // Every row gets a title here; the NOTE row is given an empty string first and then
            // overwritten by the view type 9 branch below.
            e.title.text = getString(when (c) {
                SettingItem.DARKNESS_MODE -> R.string.settings_title_darkness_mode
                SettingItem.OPEN_URL_IN_CLIPBOARD -> R.string.settings_title_open_url_in_clipboard
                SettingItem.LONGPRESS_LINK_MENU -> R.string.settings_title_longpress_link_menu
                SettingItem.FIX_TAB_AND_BUTTON -> R.string.settings_title_fix_tab_and_button
                SettingItem.ALLOW_WEBSITE_TO_ACCESS_LOCATION -> R.string.settings_title_allow_location
                SettingItem.ADS_BLOCK -> R.string.settings_title_ads_block
                SettingItem.IMAGE_BLOCK -> R.string.settings_title_image_block
                SettingItem.CIRCLE_BUTTON_POSITION -> R.string.settings_title_circle_button_position
                SettingItem.USER_AGENT -> R.string.settings_title_user_agent
                SettingItem.DEFAULT_SEARCH_ENGINE -> R.string.settings_title_default_search_engine
                SettingItem.EDIT_LINK_ITEM -> R.string.settings_title_edit_link_item
                SettingItem.EDIT_CIRCLE_BUTTON -> R.string.settings_title_edit_circle_button
                SettingItem.CLEAR_PAGE_HISTORY -> R.string.settings_title_clear_page_history
                SettingItem.CLEAR_SEARCH_HISTORY -> R.string.settings_title_clear_search_history
                SettingItem.CLEAR_ALL_WEB_DATA -> R.string.settings_title_clear_all_web_data
                SettingItem.OPEN_DOWNLOAD -> R.string.settings_title_open_download_folder
                SettingItem.OPEN_PERMISSION -> R.string.settings_title_open_permission
                SettingItem.LICENSE -> R.string.settings_title_license
                SettingItem.PRIVACY_POLICY -> R.string.settings_title_privacy_policy
                SettingItem.NOTE -> R.string.c_empty
                else -> R.string.c_no_title
            })

            e.toggleSwitch?.apply {
                // Removing the listener before setting isChecked matters because holders are
                // recycled. Otherwise the listener from an earlier bind would fire and write the
                // stored value into the old row's setting.
                setOnCheckedChangeListener { _, _ -> }
                isChecked = when (c) {
                    SettingItem.DARKNESS_MODE -> AppSettings.getBoolean(AppSettings.darknessModeKey, true)
                    SettingItem.OPEN_URL_IN_CLIPBOARD -> AppSettings.getBoolean(AppSettings.KEY_OPEN_URL_IN_CLIPBOARD, true)
                    SettingItem.LONGPRESS_LINK_MENU -> AppSettings.getBoolean(AppSettings.KEY_LONGPRESS_LINK_MENU, false)
                    SettingItem.FIX_TAB_AND_BUTTON -> AppSettings.getBoolean(AppSettings.KEY_FIX_TAB_AND_BUTTON, false)
                    SettingItem.ALLOW_WEBSITE_TO_ACCESS_LOCATION -> {
                        // The switch is shown on only when the stored flag is true and the
                        // permission is actually granted; either one being false shows it off.
                        AppSettings.getBoolean(AppSettings.KEY_LOCATION_PERMISSION, false) && this@SettingsFragment.context.hasFineLocationPermission()
                    }
                    SettingItem.ADS_BLOCK -> AppSettings.getBlockMode() == BlockMode.BLOCK.code
                    SettingItem.IMAGE_BLOCK -> AppSettings.getBlockPolicy() == BlockPolicy.BLOCK.code
                    SettingItem.USER_AGENT -> AppSettings.getBoolean(AppSettings.KEY_USER_AGENT_ENABLED, false)
                    else -> false
                }
                // Each toggle runs three steps in order: store the new value, run extra effects
                // for the location and user-agent items, then log the switch under switchPref.
                setOnCheckedChangeListener { _, z ->
                    this.playClickSound()
                    when (c) {
                        SettingItem.DARKNESS_MODE -> AppSettings.setDarknessModeAndNotify(z)
                        SettingItem.OPEN_URL_IN_CLIPBOARD -> AppSettings.setBoolean(AppSettings.KEY_OPEN_URL_IN_CLIPBOARD, z)
                        SettingItem.LONGPRESS_LINK_MENU -> AppSettings.setBoolean(AppSettings.KEY_LONGPRESS_LINK_MENU, z)
                        SettingItem.FIX_TAB_AND_BUTTON -> AppSettings.setBoolean(AppSettings.KEY_FIX_TAB_AND_BUTTON, z)
                        // Ad and image blocking are stored as integer codes rather than booleans;
                        // on maps to the BLOCK code and off maps to NONE.
                        SettingItem.ADS_BLOCK -> AppSettings.setInt(AppSettings.blockModeKey, if (z) BlockMode.BLOCK.code else BlockMode.NONE.code)
                        SettingItem.IMAGE_BLOCK -> AppSettings.setInt(AppSettings.blockPolicyKey, if (z) BlockPolicy.BLOCK.code else BlockPolicy.NONE.code)
                        SettingItem.USER_AGENT -> AppSettings.setBoolean(AppSettings.KEY_USER_AGENT_ENABLED, z)
                        else -> { }
                    }
                    when (c) {
                        SettingItem.ALLOW_WEBSITE_TO_ACCESS_LOCATION -> {
                            // Turning the switch on with the permission already granted just
                            // stores the flag. Without the permission, the flag is left alone
                            // until onRequestPermissionsResult sets it.
                            if (z) {
                                if (this@SettingsFragment.context.hasFineLocationPermission()) {
                                    AppSettings.setBoolean(AppSettings.KEY_LOCATION_PERMISSION, true)
                                } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    // When the system reports that no rationale is needed, an
                                    // explanatory dialog runs first and its OK button makes the
                                    // request. Otherwise the request is made at once.
                                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                        val message = this@SettingsFragment.getFragmentString(R.string.location_permission_ask)
                                        AlertDialog.Builder(activity).apply {
                                            setMessage(message)
                                            setPositiveButton(R.string.c_ok, { _, _ ->
                                                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
                                            })
                                            // Cancel rebinds the list; the location flag was never
                                            // set, so the switch is drawn off again.
                                            setNegativeButton(android.R.string.cancel, { _, _ ->
                                                this@SettingsFragment.adapter.notifyDataSetChanged()
                                            })
                                            setCancelable(false)
                                            setOnDismissListener { }
                                        }.create().show()
                                    } else {
                                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
                                    }
                                }
                            } else {
                                // Turning the switch off clears only the stored flag; a permission
                                // already granted to the app stays in place.
                                AppSettings.setBoolean(AppSettings.KEY_LOCATION_PERMISSION, false)
                            }
                        }
                        // Toggling the user-agent switch enables or disables the text field right
                        // away, matching what the next bind reads from KEY_USER_AGENT_ENABLED.
                        SettingItem.USER_AGENT -> e.userAgentInput?.isEnabled = z
                        else -> {
                            // NOP
                        }
                    }
                    // The value is logged as 1 for on and -1 for off, together with the enum name
                    // of the item.
                    AnalyticsManager.getAnalytics().logEvent(switchPref, Bundle().apply {
                        putString(keyName, c.toString())
                        putInt(keyValue, (if (z) 1 else -1))
                    })
                }
            }

            when (c.viewType) {
                // This listener replaces the empty one from the holder's init block.
                0 -> e.itemView.setOnClickListener {
                    it.playClickSound()
                    when (c) {
                        SettingItem.EDIT_LINK_ITEM -> {
                            activity.startActivity(Intent(activity, EditLinkItemActivity::class.java))
                            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                        }
                        SettingItem.EDIT_CIRCLE_BUTTON -> {
                            activity.startActivity(Intent(activity, EditCircleButtonActivity::class.java))
                            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                        }
                        SettingItem.CLEAR_PAGE_HISTORY -> e.showConfirmDialog(getString(R.string.delete_all_page_history_ask), getString(R.string.delete_all_toast), c)
                        SettingItem.CLEAR_SEARCH_HISTORY -> e.showConfirmDialog(getString(R.string.delete_all_search_history_ask), getString(R.string.delete_all_toast), c)
                        SettingItem.CLEAR_ALL_WEB_DATA -> e.showConfirmDialog(getString(R.string.delete_all_web_data_ask), getString(R.string.delete_all_toast), c)
                        SettingItem.OPEN_DOWNLOAD -> activity.openPicturesFolder()
                        SettingItem.OPEN_PERMISSION -> activity.openAppSettings()
                        SettingItem.LICENSE -> {
                            AnalyticsManager.getAnalytics().logEvent(openPref, Bundle().apply {
                                putString(keyName, licensePref)
                            })
                            // The license dialog is shown with this fragment as its target
                            // fragment.
                            val dialog = LicenseDialogFragment()
                            dialog.setTargetFragment(this@SettingsFragment, 670)
                            dialog.show(fragmentManager!!, "xcmRVNqTitMbXkdEVU9dqePu")
                        }
                        SettingItem.PRIVACY_POLICY -> {
                            // The host activity is kept in a local before finish, and
                            // sendOpenUrlIntent then receives it to open the page in a new tab.
                            val act = activity
                            activity.finish()
                            sendOpenUrlIntent(act, "https://app.example/privacy-policy?hl=ja", OpenMode.OPEN_IN_NEW_TAB)
                        }
                        else -> { }
                    }
                }
                4 -> {
                    val buttons = listOf<View>(
                            e.itemView.findViewById(R.id.btnLeft),
                            e.itemView.findViewById(R.id.btnCenter),
                            e.itemView.findViewById(R.id.btnRight)
                    )
                    // All three buttons start dimmed at every bind; only the one whose tag matches
                    // the stored alignment is brightened, by the check at the end of this loop.
                    buttons.forEach {
                        it.alpha = 0.3f
                        it.setOnClickListener {
                            it.playClickSound()
                            // A click dims all three buttons and brightens only the clicked one,
                            // so exactly one appears selected afterwards.
                            buttons.forEach { it.alpha = 0.3f }
                            it.alpha = 1.0f
                            // An id other than the three buttons would store 0.
                            val alignment = when (it.id) {
                                R.id.btnLeft -> Alignment.LEFT.alignmentValue
                                R.id.btnCenter -> Alignment.CENTER.alignmentValue
                                R.id.btnRight -> Alignment.RIGHT.alignmentValue
                                else -> 0
                            }
                            AppSettings.setInt(AppSettings.alignmentKey, alignment)
                            AnalyticsManager.getAnalytics().logEvent(buttonPositionPref, Bundle().apply {
                                putString(keyName, alignment.toString())
                            })
                        }
                        // The layout tag of each button must hold the string form of its
                        // Alignment value, or no button is highlighted.
                        if (it.tag == AppSettings.getAlignment().toString()) {
                            it.alpha = 1.0f
                        }
                    }
                }
                5 -> {
                    // The field starts with the stored user agent, and it is editable only while
                    // KEY_USER_AGENT_ENABLED is true.
                    e.userAgentInput?.apply {
                        isEnabled = AppSettings.getBoolean(AppSettings.KEY_USER_AGENT_ENABLED, false)
                        setText(AppSettings.getUserAgent(), TextView.BufferType.EDITABLE)
                        // Only an Enter key-down that reaches the field with actionId IME_NULL is
                        // consumed; any other editor action returns false and keeps its default
                        // handling.
                        setOnEditorActionListener { view, actionId, event ->
                            if (actionId == EditorInfo.IME_NULL &&
                                    event.action == KeyEvent.ACTION_DOWN &&
                                    event.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // Clearing focus also fires the focus listener below, so pressing
                                // Enter saves the text as well as hiding the keyboard.
                                clearFocus()
                                (this@SettingsFragment.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                        .hideSoftInputFromWindow(view.windowToken, 0)
                                true
                            } else {
                                false
                            }
                        }
                        // Runs when focus is gained as well as lost, and saves each time. The text
                        // is trimmed first and any line breaks are then removed, so "  ab\ncd " is
                        // stored as "abcd". The cursor is placed after the last character.
                        setOnFocusChangeListener { _, _ ->
                            val v = text?.toString()?.trim()?.replace("[\\n\\r]".toRegex(), "") ?: ""
                            setText(v, TextView.BufferType.EDITABLE)
                            setSelection(v.length)
                            AppSettings.setString(AppSettings.userAgentKey, v)
                        }
                    }
                }
                6 -> {
                    // The spinner entries come from the default_search_engine array; their order
                    // must match both position mappings below.
                    val adapter = ArrayAdapter.createFromResource(context, R.array.default_search_engine, R.layout.spinner_default)
                    adapter.setDropDownViewResource(R.layout.item_settings_spinner_item)
                    e.searchEngineSpinner?.adapter = adapter
                    // Skips the selection event fired when the initial selection is applied
                    var p = true
                    e.searchEngineSpinner?.apply {
                        // The stored value is an engine offset, and findByOffset turns it back
                        // into an engine. GOOGLE, BING and DuckDuckGo select entries 0, 1 and 2.
                        setSelection(when (SearchEngine.findByOffset(AppSettings.getSearchEngine())) {
                            SearchEngine.GOOGLE -> 0
                            SearchEngine.BING -> 1
                            SearchEngine.DuckDuckGo -> 2
                        })
                    }
                    e.searchEngineSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(spinner: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // The reverse mapping treats any position other than 1 or 2 as GOOGLE.
                            // Picking entry 1, for example, stores BING.offset.
                            val engine = when (position) {
                                1 -> SearchEngine.BING
                                2 -> SearchEngine.DuckDuckGo
                                else -> SearchEngine.GOOGLE
                            }
                            // Once p is false, each selection plays a click sound when there is a
                            // view, stores the engine's offset and logs the engine's name.
                            if (!p) {
                                if (view != null) {
                                    view.playClickSound()
                                }
                                AppSettings.setInt(AppSettings.searchEngineKey, engine.offset)
                                AnalyticsManager.getAnalytics().logEvent(defaultSearchEnginePref, Bundle().apply {
                                    putString(keyName, engine.toString())
                                })
                            }
                            p = false
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                }
                9 -> {
                    // Built from getAppVersionName at each bind, so it always reflects the installed
                    // build.
                    e.title.text = "Ohajiki Web Browser for Android\n\nversion: ${context.getAppVersionName()}"
                }
                else -> { }
            }
        }

        /**
         * The view type comes from the item's own viewType, so adding an item needs no change
         * here.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

}
