/*
 * Shows the saved bookmark tree as a panel over the activity, seeds a default set of bookmarks on
 * first run, and lets the user open, add, edit, delete, reorder, collapse and expand entries. The
 * rows shown are the list held by BookmarkManager.obtain().bookmarks: the adapter reads it by
 * position for each count and bind, and every change goes through the manager before an adapter
 * notify call. Adding and editing run through BookmarkDialog, which is set up through static
 * setters before it is shown and reports back in onActivityResult, so the fields isFolder and
 * selectedPosition must hold the pending row between the two. A drag only records indices in
 * moveItem; the new order and parent are worked out once in onCleared, written back, and the whole
 * list is rebuilt and redrawn.
 */
package co.bribetix.android.ohajiki.bookmark

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.IconFont
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.animateAlpha
import co.bribetix.android.ohajiki.animateBackgroundColor
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.fadeIn
import co.bribetix.android.ohajiki.removeSelf
import co.bribetix.android.ohajiki.hide
import co.bribetix.android.ohajiki.isJapaneseLocale
import co.bribetix.android.ohajiki.postDelayedCancellable
import co.bribetix.android.ohajiki.show
import co.bribetix.android.ohajiki.toValidUrl
import co.bribetix.android.ohajiki.vibrateOnTap
import co.bribetix.android.ohajiki.view.BookmarkBackgroundView
import co.bribetix.android.ohajiki.touch.DragStarter
import co.bribetix.android.ohajiki.touch.ItemStateListener
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.browser.BrowserFragment

import kotlinx.android.synthetic.main.fragment_bookmark.*

import java.util.Date
import java.util.UUID

/**
 * Implements DragStarter so a row's handle can pass its view holder to itemTouchHelper through
 * startDrag.
 */
class BookmarkFragment : Fragment(), DragStarter {

    /**
     * Toggled by buttonEdit. When true, rows show their drag handle and a tap opens the edit
     * dialog instead of opening or toggling the row.
     */
    private var editing = false
    /**
     * Tells onActivityResult whether the pending dialog is for a folder. It is set by
     * showBookmarkDialog and by an edit tap, and kept across recreation through the saved bundle.
     */
    private var isFolder = false
    /**
     * Index into manager.bookmarks of the row being edited. onActivityResult writes the edit
     * result to this index.
     */
    private var selectedPosition = 0

    /**
     * Created in onViewCreated. The dialog results and the drag callbacks reach the list through
     * it.
     */
    private lateinit var adapter: BookmarkAdapter
    /**
     * Built in onViewCreated around a BookmarkTouchCallback on the adapter. startDrag hands handle
     * touches to it.
     */
    private lateinit var itemTouchHelper: android.support.v7.widget.helper.ItemTouchHelper

    /**
     * True from a row's onSelected until its onCleared, that is, while a drag is in progress.
     */
    private var dragPending = false

    /**
     * Request codes that tell an edit result from an add result in onActivityResult(requestCode,
     * resultCode, data).
     */
    private val requestEdit = 1734
    private val requestAdd = 1733

    private val velocityTracker = VelocityTracker.obtain()

    /**
     * Bundle key under which isFolder is saved and restored.
     */
    private val folderKey = "ubWnEvDiECHtRBxdowF8cPWv"
    /**
     * Bundle key under which selectedPosition is saved and restored.
     */
    private val positionKey = "bszsPqcPf4YCgmXcQkbxbVpK"

    /**
     * Looked up from the activity on every access, so it is null whenever no BrowserFragment is
     * attached. Callers use it only through ?.let.
     */
    private val browserFragment: BrowserFragment?
        get() = BrowserFragment.findFragment(activity)

    /**
     * Seeds the default bookmarks on first run and switches the window to full screen. The
     * first-run flag is cleared before any insert, so the seeding runs at most once, even if it
     * stops partway.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        if (AppSettings.getBoolean(AppSettings.firstRunKey, true)) {
            AppSettings.setBoolean(AppSettings.firstRunKey, false)

            // Shared, increasing sort key for the seed rows. Each insert takes the current value
            // and then adds 1.0, so the rows get 10000.0, 10001.0, 10002.0 and so on in call
            // order. A folder therefore always sorts ahead of the children inserted after it.
            var order = 10000.0
            // Adds one bookmark through the manager and returns it, so the caller can use its tag
            // as the parent of later inserts. An empty parent means top level, where the adapter's
            // depth loop stops.
            fun insertBookmark(tag: String = UUID.randomUUID().toString(),
                               title: String = "",
                               url: String = "",
                               kind: Int = 0,
                               parent: String = ""): Bookmark {
                val bookmark = Bookmark(title = title, kind = kind, url = url, parent = parent, order = order)
                BookmarkManager.obtain().addBookmark(bookmark)
                order += 1.0
                return bookmark
            }

            // The locale picks which seed set is written. Both sets use kind 8, an open folder,
            // for folders, and kind 0 for plain bookmarks.
            if (isJapaneseLocale()) {
                insertBookmark(title = "Google", url = "https://www.google.com")
                // The folder's tag becomes the parent of the next four rows.
                val search = insertBookmark(title = "検索", kind = 8).tag
                insertBookmark(title = "Bing", url = "https://www.bing.com", parent = search)
                insertBookmark(title = "DuckDuckGo", url = "https://duckduckgo.com", parent = search)
                insertBookmark(title = "Bing", url = "https://www.bing.com", parent = search)
                insertBookmark(title = "ウィキペディア - Wikipedia", url = "https://ja.m.wikipedia.org", parent = search)

                val news = insertBookmark(title = "ニュース", kind = 8).tag
                insertBookmark(title = "Yahoo! JAPAN", url = "https://m.yahoo.co.jp", parent = news)
                insertBookmark(title = "ライブドアニュース", url = "http://news.livedoor.com/lite/", parent = news)
                insertBookmark(title = "BBCニュース", url = "http://www.bbc.com/japanese", parent = news)
                insertBookmark(title = "HuffPost Japan", url = "http://m.huffpost.com/jp", parent = news)

                // Nested under the news folder, so its children are drawn at depth 2.
                val tech = insertBookmark(title = "テクノロジー", kind = 8, parent = news).tag
                insertBookmark(title = "Engadget", url = "http://japanese.engadget.com", parent = tech)
                insertBookmark(title = "窓の社", url = "http://forest.watch.impress.co.jp", parent = tech)

                val shopping = insertBookmark(title = "ショッピング", kind = 8).tag
                insertBookmark(title = "Amazon co.jp", url = "https://www.amazon.co.jp", parent = shopping)
                insertBookmark(title = "楽天市場", url = "http://www.rakuten.co.jp", parent = shopping)
                insertBookmark(title = "ヤフオク", url = "https://auctions.yahoo.co.jp", parent = shopping)
                insertBookmark(title = "ファッション通販ZOZOTOWN", url = "http://zozo.jp/sp/", parent = shopping)
                insertBookmark(title = "価格.com", url = "http://s.kakaku.com", parent = shopping)
                insertBookmark(title = "メルカリ - スマホでかんたんフリマ", url = "https://www.mercari.com/jp/", parent = shopping)

                val etc = insertBookmark(title = "エンタメ", kind = 8).tag
                insertBookmark(title = "ロケットニュース24", url = "http://rocketnews24.com", parent = etc)
                insertBookmark(title = "カラパイア - 不思議と謎の大冒険", url = "http://karapaia.com", parent = etc)
                insertBookmark(title = "ボケて - bokete", url = "http://sp.bokete.jp", parent = etc)
                insertBookmark(title = "GIGAZINE", url = "http://gigazine.net", parent = etc)
                insertBookmark(title = "CNET Japan", url = "https://m.japan.cnet.com", parent = etc)

                // A folder inside a folder: its rows sit two levels below the top.
                val video = insertBookmark(title = "動画", kind = 8, parent = etc).tag
                insertBookmark(title = "YouTube", url = "https://m.youtube.com", parent = video)
                insertBookmark(title = "ニコニコ動画", url = "http://sp.nicovideo.jp", parent = video)

                val lifestyle = insertBookmark(title = "ライフスタイル", kind = 8).tag
                // The lifestyle folder has only sub-folders as direct children. Each sub-folder's
                // tag is taken the same way.
                val food = insertBookmark(title = "料理", kind = 8, parent = lifestyle).tag
                insertBookmark(title = "食べログ", url = "https://s.tabelog.com", parent = food)
                insertBookmark(title = "Rettyグルメ", url = "https://retty.me", parent = food)
                insertBookmark(title = "クックパッド", url = "https://cookpad.com", parent = food)
                val place = insertBookmark(title = "地域", kind = 8, parent = lifestyle).tag
                insertBookmark(title = "Holiday (ホリデー) 休日のおでかけ", url = "https://haveagood.holiday", parent = place)
                val photo = insertBookmark(title = "写真", kind = 8, parent = lifestyle).tag
                insertBookmark(title = "Instagram - インスタグラム", url = "https://www.instagram.com/?hl=ja", parent = photo)
                insertBookmark(title = "Flickr - フリッカー", url = "https://www.flickr.com", parent = photo)

                val magazine = insertBookmark(title = "まとめ", kind = 8).tag
                insertBookmark(title = "はてなブックマーク", url = "http://b.hatena.ne.jp", parent = magazine)
                insertBookmark(title = "Togetterまとめ", url = "https://togetter.com", parent = magazine)
                insertBookmark(title = "nanapi - ナナピ 生活の知恵があつまる", url = "https://nanapi.jp", parent = magazine)

            } else {
                // Default set for every other locale, built the same way with fewer folders.
                insertBookmark(title = "Google", url = "https://www.google.com")
                val search = insertBookmark(title = "Search", kind = 8).tag
                insertBookmark(title = "Bing", url = "https://www.bing.com", parent = search)
                insertBookmark(title = "DuckDuckGo", url = "https://duckduckgo.com", parent = search)
                insertBookmark(title = "Wikipedia", url = "https://en.m.wikipedia.org", parent = search)
                insertBookmark(title = "Citysearch", url = "http://m.citysearch.com", parent = search)
                insertBookmark(title = "Engadget", url = "https://www.engadget.com", parent = search)
                val news = insertBookmark(title = "News", kind = 8).tag
                insertBookmark(title = "BBC News", url = "http://www.bbc.com/news", parent = news)
                insertBookmark(title = "The Japan Times", url = "http://www.japantimes.co.jp/news/", parent = news)
                insertBookmark(title = "Reddit", url = "https://www.reddit.com/r/news/", parent = news)
                insertBookmark(title = "Hacker News", url = "https://news.ycombinator.com", parent = news)
                insertBookmark(title = "CNN", url = "http://edition.cnn.com", parent = news)
                insertBookmark(title = "New York Times", url = "https://mobile.nytimes.com", parent = news)
                val etc = insertBookmark(title = "etc", kind = 8).tag
                insertBookmark(title = "Amazon com", url = "https://www.amazon.com", parent = etc)
                insertBookmark(title = "Yelp", url = "https://m.yelp.com", parent = etc)
                insertBookmark(title = "Kickstarter", url = "https://www.kickstarter.com", parent = etc)
                // Nested folder. Its children get level 2 in onBindViewHolder.
                val ent = insertBookmark(title = "Entertainment", kind = 8, parent = etc).tag
                insertBookmark(title = "YouTube", url = "https://m.youtube.com", parent = ent)
                insertBookmark(title = "Vimeo", url = "https://vimeo.com", parent = ent)
                insertBookmark(title = "SoraNews24", url = "http://en.rocketnews24.com", parent = ent)
            }
        }
        // Hides the status bar and lets the layout extend under it. onDestroy applies the same
        // flags again.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Inflates without attaching. The fragment manager adds the view to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_bookmark, group, false)
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // Written to the bundle and read back in onViewCreated(view, bundle), so a result handled by a new
        // instance still finds its row.
        bundle?.apply {
            putBoolean(folderKey, isFolder)
            putInt(positionKey, selectedPosition)
        }
        super.onSaveInstanceState(bundle)
    }

    /**
     * Restores the pending dialog state, builds the list and the adapter, wires the buttons, and
     * sizes the panel once the first layout pass is done.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        bundle?.apply {
            isFolder = getBoolean(folderKey, false)
            selectedPosition = getInt(positionKey, 0)
        }

        // The wrapper covers the area around the panel. A tap on it fades it out over 200 ms and
        // then removes the fragment.
        wrapper.background = android.support.v4.content.ContextCompat.getDrawable(activity, android.R.color.transparent)
        wrapper.isClickable = true
        wrapper.setOnClickListener {
            wrapper.animateAlpha(200L, 0f) {
                removeSelf()
            }
        }

        // Marked clickable so that they consume taps themselves rather than passing them to the
        // views behind them.
        rv.isClickable = true
        toolbar.isClickable = true
        rv.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white))
        rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // The list must be in place before the adapter is attached, because getItemCount and
        // onBindViewHolder read manager.bookmarks directly. buildTree turns the stored rows into
        // the flat order that is drawn.
        val manager = BookmarkManager.obtain()
        val tree = manager.buildTree(manager.loadBookmarks())
        manager.bookmarks = tree.toMutableList()
        adapter = BookmarkAdapter(this)
        rv.adapter = adapter
        // Swipe and drag gestures on the rows are routed through this callback to the adapter's
        // ItemTouchAdapter methods.
        val callback = BookmarkTouchCallback(adapter)
        itemTouchHelper = android.support.v7.widget.helper.ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(rv)

        // Bookmarks the current page. With no web view or no url a toast is shown; a url that
        // toValidUrl rejects does nothing, and so does a missing BrowserFragment.
        buttonAdd.setOnClickListener {
            it.vibrateOnTap()
            browserFragment?.let {
                val w = it.currentWebView
                if (w != null && w.url != null) {
                    val url = w.url.toValidUrl()
                    if (url != null) {
                        val title: String = w.title ?: ""
                        showBookmarkDialog(title, url)
                    }
                } else {
                    Toast.makeText(activity.applicationContext, "no web found", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Opens the add dialog in folder mode with an empty name and url.
        buttonAddFolder.setOnClickListener {
            it.vibrateOnTap()
            showBookmarkDialog(isFolder = true)
        }

        buttonEdit.setOnClickListener {
            it.vibrateOnTap()
            // Only rows near the screen are refreshed so their handles show or hide: the start
            // moves 4 rows back, clamped at 0, and the second value is capped at the item count.
            // E.g. first visible 10, last visible 20 and 100 items give 6 and 18.
            editing = !editing
            val layoutManager = rv.layoutManager as LinearLayoutManager
            val first = Math.max(layoutManager.findFirstVisibleItemPosition() - 4, 0)
            val last = Math.min(layoutManager.findLastVisibleItemPosition() - first + 4, adapter.itemCount)
            adapter.notifyItemRangeChanged(first, last)
        }

        // The background color animates from fully transparent grey to grey at alpha 200 of 255,
        // dimming the page behind the panel.
        val backgroundColor = Color.argb(0, 50, 50, 50)
        val top = Color.argb(200, 50, 50, 50)

        if (view != null) {
            view.animateBackgroundColor(backgroundColor, top)?.start()
        }
        // Both stay invisible until the posted fadeIn, so the panel never appears at its
        // pre-layout size.
        rv.alpha = 0f
        toolbar.alpha = 0f

        // The cast requires the fragment layout's root to be a RelativeLayout, because the rules
        // below are RelativeLayout rules.
        val root = view as RelativeLayout
        root.clipToPadding = false
        // Runs after measurement, when measuredWidth is known.
        root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val width = root.measuredWidth
                // The panel takes 87% of the root width, truncated. E.g. a 1080 px root gives
                // 939.6, so 939 px.
                val fragmentWidth = (width * 0.87f).toInt()
                val toolbarHeight = dipToPx(50)

                // The toolbar is pinned to the bottom right and is 50 dp tall.
                toolbar.layoutParams = RelativeLayout.LayoutParams(fragmentWidth, toolbarHeight).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }

                // The list fills the height on the right side and stops above the toolbar through
                // a bottom margin equal to the toolbar height.
                rv.layoutParams = RelativeLayout.LayoutParams(fragmentWidth, MATCH_PARENT).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    bottomMargin = toolbarHeight
                }

                // Posted so that the new layout params are applied before the fade and the scroll.
                // scrollBy restores the offset that onPause stored in the companion, so a new
                // instance reopens at the same place.
                rv.post {
                    rv.fadeIn()
                    toolbar.fadeIn()
                    rv.scrollBy(0, scrollOffset)
                }
                // addCurrentPage is a one-shot request: it is cleared here and, if the current page has
                // a url that toValidUrl accepts, opens the add dialog prefilled with it. An empty
                // title becomes "no title".
                if (addCurrentPage) {
                    addCurrentPage = false
                    browserFragment?.let {
                        val w = it.currentWebView
                        if (w != null) {
                            val url = w.url
                            if (url != null && url.isNotEmpty()) {
                                var title = w.title
                                if (title == null || title.isEmpty()) {
                                    title = "no title"
                                }
                                url.toValidUrl()?.let {
                                    showBookmarkDialog(title, it)
                                }
                            }
                        }
                    }
                }
                // Removed so the sizing and the addCurrentPage check run only once.
                root.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // The super call comes after setup and does not affect the steps above.
        super.onViewCreated(view, bundle)
    }

    /**
     * The offset is kept in the companion, not in the instance, so it outlives this fragment and
     * is read back in the next onViewCreated.
     */
    override fun onPause() {
        scrollOffset = rv.computeVerticalScrollOffset()
        super.onPause()
    }

    /**
     * Empties the shared list so the manager does not keep the tree after the panel closes. The
     * next onViewCreated reloads it from storage.
     */
    override fun onDestroy() {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
        val manager = BookmarkManager.obtain()
        manager.bookmarks = ArrayList()
        super.onDestroy()
    }

    /**
     * Called by a row's DragTouchListener when the handle is pressed, so the drag starts at once
     * instead of after a long press.
     */
    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    /**
     * Each call configures BookmarkDialog through its static setters before the dialog is shown,
     * so it always opens with the values of the latest call. The request code is requestAdd, which
     * makes onActivityResult create a new row. isFolder is stored on the fragment as well, because
     * onActivityResult reads it later.
     */
    private fun showBookmarkDialog(name: String = "", url: String = "", isFolder: Boolean = false) {
        BookmarkDialog.setName(name)
        BookmarkDialog.setUrl(url)
        val dialog = BookmarkDialog()
        this.isFolder = isFolder
        BookmarkDialog.setFolder(isFolder)
        BookmarkDialog.setTitle(getString(if (isFolder) R.string.add_folder else R.string.add_bookmark))
        BookmarkDialog.setPositiveText(getString(R.string.c_add))
        dialog.setTargetFragment(this, requestAdd)
        // Throws if the fragment is not attached to a fragment manager.
        dialog.show(fragmentManager!!, "bookmarkDialogAdd")
    }

    /**
     * Only an OK result with data is handled. Cancelling leaves both the list and the static
     * dialog state as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            val name = data.getStringExtra(BookmarkDialog.extraName)
            val url = data.getStringExtra(BookmarkDialog.extraUrl)

            if (requestCode == requestEdit) {
                val manager = BookmarkManager.obtain()
                // Edits the row at selectedPosition in the current list. If the list changed
                // between the tap and the result, the index points at whatever row is there now.
                val bookmark = manager.bookmarks[selectedPosition]
                bookmark.title = name
                // For a folder only the title changes. Its url and its kind, open or closed, stay
                // as they are.
                if (!isFolder) {
                    bookmark.url = url
                    // A javascript: url makes the row a bookmarklet (kind 1). Any other url makes
                    // it a plain bookmark (kind 0). Editing can switch a row between the two.
                    if (URLUtil.isJavaScriptUrl(url)) {
                        bookmark.kind = 1
                    } else {
                        bookmark.kind = 0
                    }
                }
                manager.updateBookmark(bookmark)
                adapter.notifyItemChanged(selectedPosition)

                // Resets the static dialog state so a later dialog does not open in folder mode or
                // with this title.
                BookmarkDialog.setFolder(false)
                BookmarkDialog.setTitle("")
                BookmarkDialog.setPositiveText("OK")

            } else if (requestCode == requestAdd) {
                // A new folder is created open (kind 8), at top level, with an empty url.
                if (isFolder) {
                    val bookmark = Bookmark(tag = UUID.randomUUID().toString(),
                                            title = name,
                                            kind = 8,
                                            url = "",
                                            parent = "")
                    adapter.addItem(bookmark)
                } else {
                    // Kind starts at 0 and is then set from the url, as in the edit branch.
                    val bookmark = Bookmark(tag = UUID.randomUUID().toString(),
                                            title = name,
                                            kind = 0,
                                            url = url,
                                            parent = "")
                    if (URLUtil.isJavaScriptUrl(url)) {
                        bookmark.kind = 1
                    } else {
                        bookmark.kind = 0
                    }
                    adapter.addItem(bookmark)
                }
                // Index of the last row after the add, because addItem notifies the insert at the
                // old list size. E.g. 12 rows before the add give pos 12. The scroll waits 300 ms,
                // which gives the insert time to be applied first.
                val pos = BookmarkManager.obtain().bookmarks.size - 1
                postDelayedCancellable(300L) {
                    rv.smoothScrollToPosition(pos)
                }
                BookmarkDialog.setFolder(false)
                BookmarkDialog.setTitle("")
                BookmarkDialog.setPositiveText("OK")
            }
        }
    }

    /**
     * Every count and bind reads BookmarkManager.obtain().bookmarks, so this adapter keeps no copy
     * of the data. dragStartListener is the fragment, which forwards handle presses to
     * itemTouchHelper.
     */
    inner class BookmarkAdapter(private val dragStartListener: DragStarter) :
            RecyclerView.Adapter<BookmarkFragment.BookmarkAdapter.BookmarkViewHolder>(),
            ItemTouchAdapter {

        /**
         * First source index and last target index of the current drag. Both are null between
         * drags and are applied and cleared in onCleared.
         */
        var dragFrom: Int? = null
        var dragTo: Int? = null
        /**
         * Copy of the most recent touch event on any row, used to place the long-press ripple.
         */
        var lastTouchEvent: MotionEvent? = null
        /**
         * The icon font is loaded from assets once per adapter and shared by the icon and handle
         * views of every row.
         */
        val iconFont = Typeface.createFromAsset(this@BookmarkFragment.context.assets,
                                                this@BookmarkFragment.getString(IconFont.FONTAWESOME.fontNameRes))
        /**
         * Row background colors, one per kind, resolved once when the adapter is built.
         */
        val colorBookmark: Int = android.support.v4.content.res.ResourcesCompat.getColor(this@BookmarkFragment.resources, R.color.bookmark_background_bookmark, null)
        val colorBookmarklet = android.support.v4.content.res.ResourcesCompat.getColor(this@BookmarkFragment.resources, R.color.bookmark_background_bookmarklet, null)
        val colorFolderOpen = android.support.v4.content.res.ResourcesCompat.getColor(this@BookmarkFragment.resources, R.color.bookmark_background_folder_open, null)
        val colorFolderClosed = android.support.v4.content.res.ResourcesCompat.getColor(this@BookmarkFragment.resources, R.color.bookmark_background_folder_close, null)

        /**
         * Glyph strings drawn in iconFont, one per kind, plus a warning glyph for any other kind.
         */
        val iconFile = this@BookmarkFragment.getString(R.string.fa_file)
        val iconCode = this@BookmarkFragment.getString(R.string.fa_code)
        val iconFolderOpen = this@BookmarkFragment.getString(R.string.fa_folder_open)
        val iconFolder = this@BookmarkFragment.getString(R.string.fa_folder)
        val iconWarning = this@BookmarkFragment.getString(R.string.fa_exclamation)

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): BookmarkFragment.BookmarkAdapter.BookmarkViewHolder {
            val view = LayoutInflater.from(this@BookmarkFragment.activity).inflate(R.layout.item_bookmark, group, false)
            return BookmarkViewHolder(view)
        }

        /**
         * Reads the row at position from the shared list, works out its depth, and sets its icon,
         * color and handle from its kind and from the editing flag.
         */
        override fun onBindViewHolder(viewHolder: BookmarkFragment.BookmarkAdapter.BookmarkViewHolder, position: Int) {
            val item = BookmarkManager.obtain().bookmarks[position]
            viewHolder?.let {
                viewHolder.item = item

                val sorted = BookmarkManager.obtain().bookmarks

                // Nesting depth: follow the parent tags up to the top level
                var parent = item.parent
                var level = 0
                // Each step goes one parent up by searching the whole list for the parent's tag.
                // E.g. a row in the technology folder: its parent is that folder (level 1), whose
                // parent is the news folder (level 2), whose parent is empty, so the level is 2. A
                // parent tag that is not found ends the walk.
                while (parent.isNotEmpty()) {
                    level += 1
                    var found = false
                    for (b in sorted) {
                        if (b.tag == parent) {
                            parent = b.parent
                            found = true
                            break
                        }
                    }
                    if (!found) parent = ""
                }

                // The background view receives the depth, which it uses when drawing the row.
                viewHolder.background.level = level
                viewHolder.titleView.text = item.title
                // kind: 0 bookmark, 1 bookmarklet, 8 open folder, 9 closed folder
                viewHolder.iconView.text = when (item.kind) {
                    0 -> iconFile
                    1 -> iconCode
                    8 -> iconFolderOpen
                    9 -> iconFolder
                    else -> iconWarning
                }
                // An unknown kind shows the warning icon but gets the plain bookmark color.
                viewHolder.background.color = when (item.kind) {
                                                   0 -> colorBookmark
                                                   1 -> colorBookmarklet
                                                   8 -> colorFolderOpen
                                                   9 -> colorFolderClosed
                                                   else -> colorBookmark
                                               }

                // The handle is visible only in edit mode. This is refreshed on each bind, which
                // is why buttonEdit notifies the visible range.
                if (!editing) {
                    viewHolder.handleView.hide()
                } else {
                    viewHolder.handleView.show()
                }
                // A new listener is set on each bind, replacing the one from the row's previous
                // bind.
                viewHolder.handleView.setOnTouchListener(viewHolder.DragTouchListener())
            }
        }

        override fun getItemCount(): Int {
            return BookmarkManager.obtain().bookmarks.size
        }

        /**
         * Leaves the data unchanged and only animates the rows, so during a drag the screen order
         * and manager.bookmarks differ until onCleared. A move onto the same position is refused.
         */
        override fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
            if (fromPosition == toPosition) {
                return false
            } else {
                // Only the first move of a gesture sets dragFrom, and every move updates dragTo.
                // E.g. moves 3→4 then 4→5 leave dragFrom 3 and dragTo 5.
                if (dragFrom == null) {
                    dragFrom = fromPosition
                }
                dragTo = toPosition
                notifyItemMoved(fromPosition, toPosition)
                return true
            }
        }

        /**
         * Asks for confirmation before a row is removed. OK deletes it. Cancel, or dismissing the
         * dialog, rebinds the row at position so it is drawn again. The listeners get the row, the
         * list and the index as they were when the dialog opened.
         */
        override fun dismissItem(position: Int) {
            val sorted = BookmarkManager.obtain().bookmarks
            val item = sorted[position]
            val confirmDialog = android.support.v7.app.AlertDialog.Builder(this@BookmarkFragment.activity)
            confirmDialog.setMessage("Delete?\n\n" + item.title)
            confirmDialog.setPositiveButton("OK", DeleteClickListener(item, sorted, position))
            confirmDialog.setNegativeButton("Cancel", CancelClickListener(item, sorted, position))
            confirmDialog.setOnCancelListener(DismissListener(item, sorted, position))
            confirmDialog.create().show()
        }

        /**
         * Deletes the confirmed row from storage and from the shared list, then tells the adapter
         * how many rows went away.
         */
        inner class DeleteClickListener(private val item: Bookmark,
                                        private val list: List<Bookmark>,
                                        private val position: Int) :
                DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Size before any removal, used to count the rows that leave the list.
                val sizeBefore = list.size

                val manager = BookmarkManager.obtain()
                val itemTag = item.tag
                // The row is found again by tag rather than by position, so a list that changed
                // while the dialog was open still loses the right row. If the tag is gone, nothing
                // is deleted.
                val itemInList = manager.bookmarks.find { it.tag == itemTag }
                if (itemInList != null) {
                    val isFolderItem = itemInList.kind == 8 || itemInList.kind == 9
                    // Removes the row from the database table by tag, then removes it from the
                    // in-memory list. For a folder (kind 8 or 9), removeBookmark is also called
                    // with the tag.
                    manager.database.delete(BookmarkDB.tableName, "${BookmarkDB.columnTag} = ?", arrayOf(itemTag))
                    manager.bookmarks.remove(itemInList)
                    if (isFolderItem) {
                        manager.removeBookmark(itemInList.tag)
                    }
                }
                // Read again from the manager, so it counts every row that left the list during
                // the delete.
                val sizeAfter = BookmarkManager.obtain().bookmarks.size

                // An open folder can take its visible children with it, so the whole difference is
                // removed from position on. E.g. 20 rows before and 16 after remove 4 rows. Any
                // other kind removes one row.
                if (item.kind == 8) {
                    notifyItemRangeRemoved(position, sizeBefore - sizeAfter)
                } else {
                    notifyItemRemoved(position)
                }
            }

        }

        /**
         * Rebinds the row so it is drawn again after the delete is declined.
         */
        inner class CancelClickListener(private val item: Bookmark,
                                        private val list: List<Bookmark>,
                                        private val position: Int) :
                DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                notifyItemChanged(position)
            }
        }

        /**
         * Same as CancelClickListener, for a dialog dismissed without a button.
         */
        inner class DismissListener(private val item: Bookmark,
                                    private val list: List<Bookmark>,
                                    private val position: Int) :
                DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                notifyItemChanged(position)
            }
        }

        /**
         * The insert is reported at the list size read before addBookmark, which places the new
         * row at the end of the list.
         */
        fun addItem(item: Bookmark) {
            val insertPosition = BookmarkManager.obtain().bookmarks.size
            BookmarkManager.obtain().addBookmark(item)
            notifyItemInserted(insertPosition)
        }

        /**
         * The row is its own touch and long-click listener and receives the drag-state callbacks
         * through ItemStateListener. item is set on each bind.
         */
        inner class BookmarkViewHolder(itemView: View) :
                RecyclerView.ViewHolder(itemView),
                View.OnLongClickListener,
                View.OnTouchListener,
                ItemStateListener {
            lateinit var item: Bookmark
            val titleView: TextView
            val iconView: TextView
            val handleView: TextView
            val background: BookmarkBackgroundView

            /**
             * Where and when the current touch went down. onTouch uses them to tell a tap from a
             * drag or a scroll.
             */
            private var touchStart: PointF? = null
            private var touchTime = 0L

            init {
                // Draws the row in a hardware layer.
                itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                titleView = itemView.findViewById(R.id.titleView) as TextView
                iconView = itemView.findViewById(R.id.iconView) as TextView
                handleView = itemView.findViewById(R.id.handleView) as TextView
                // The root of item_bookmark must be a BookmarkBackgroundView, which carries the
                // depth and the color.
                background = itemView as BookmarkBackgroundView

                itemView.setOnTouchListener(this)
                itemView.setOnLongClickListener(this)
                itemView.isClickable = true

                iconView.typeface = iconFont
                handleView.typeface = iconFont
            }

            /**
             * Starts a drag as soon as the handle is pressed. Returning false leaves the event
             * unconsumed.
             */
            inner class DragTouchListener : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragStartListener.startDrag(this@BookmarkViewHolder)
                    }
                    return false
                }
            }

            /**
             * Long-pressing a bookmark opens it in a new tab, and long-pressing a bookmarklet runs
             * it. Unlike a tap, the panel stays open. Folders, other kinds, and hosts that are not
             * MainActivity return false. The ripple is drawn at the raw screen point of the last
             * touch copy.
             */
            override fun onLongClick(v: View?): Boolean {
                var handled = false
                if (v != null && this@BookmarkFragment.activity != null && this@BookmarkFragment.activity is MainActivity) {
                    when (item.kind) {
                        0 -> {
                            val url = item.url
                            val activity = this@BookmarkFragment.activity
                            if (activity != null) {
                                sendOpenUrlIntent(activity, url, OpenMode.OPEN_IN_NEW_TAB)
                            }
                        }
                        1 -> {
                            val url = item.url
                            val activity = this@BookmarkFragment.activity
                            if (activity != null) {
                                sendOpenUrlIntent(activity, url, OpenMode.BOOKMARKLET)
                            }
                        }
                        else -> return false
                    }
                    val event = lastTouchEvent
                    if (event != null) {
                        val center = Point(event.rawX.toInt(), event.rawY.toInt())
                        (this@BookmarkFragment.activity as MainActivity).playRipple(center, 500L, 1f, 2f, 1f, 0f)
                    }
                    handled = true
                }
                return handled
            }

            /**
             * A tap is a down followed by an up within 400 ms that moves less than 10 dp on each
             * axis. E.g. at 3x density 10 dp is 30 px, so a down at (100,200) and an up at
             * (105,203) after 250 ms is a tap. Only a tap outside edit mode returns true. Every
             * other event returns false, so the view's own handling, which triggers onLongClick,
             * still sees it.
             */
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                var pressed = false
                if (event != null) {
                    // A copy is kept on the adapter, as the system reuses the event, so onLongClick
                    // can center its ripple where the finger was. The previous copy goes back to
                    // the pool.
                    lastTouchEvent?.recycle()
                    lastTouchEvent = MotionEvent.obtain(event)
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        touchTime = Date().time
                        touchStart = PointF(event.x, event.y)
                    } else if (event.action == MotionEvent.ACTION_UP && touchStart != null) {
                        val tapped = Date().time - touchTime < 400L
                                && Math.abs(touchStart!!.x - event.x) < dipToPx(10)
                                && Math.abs(touchStart!!.y - event.y) < dipToPx(10)
                        if (tapped) {
                            // In edit mode a tap opens the dialog filled with the row's current
                            // values. Folder mode applies to kind 8 and kind 9.
                            if (editing) {
                                // Kept in fields, not locals, because the dialog result arrives
                                // later in onActivityResult(requestCode, resultCode, data).
                                selectedPosition = adapterPosition
                                val bookmark = BookmarkManager.obtain().bookmarks[selectedPosition]
                                isFolder = bookmark.kind == 8 || bookmark.kind == 9

                                BookmarkDialog.setName(bookmark.title)
                                BookmarkDialog.setUrl(bookmark.url)
                                val dialog = BookmarkDialog()

                                BookmarkDialog.setFolder(isFolder)
                                // The dialog title depends on whether a folder or a bookmark is
                                // being edited.
                                BookmarkDialog.setTitle("Edit " + (if (isFolder) "folder" else "bookmark"))
                                BookmarkDialog.setPositiveText("OK")

                                // requestEdit sends the result to the edit branch of
                                // onActivityResult, which writes it to selectedPosition.
                                dialog.setTargetFragment(this@BookmarkFragment, requestEdit)
                                dialog.show(this@BookmarkFragment.fragmentManager!!, "bookmarkDialogEdit")
                            } else {
                                // Outside edit mode a tap acts on the row by its kind: bookmarks
                                // and bookmarklets are opened, folders are collapsed or expanded.
                                if (v != null) {
                                    v.vibrateOnTap()
                                }
                                when (item.kind) {
                                    0 -> {
                                        (this@BookmarkFragment.activity as MainActivity).playRipple(Point(event.rawX.toInt(), event.rawY.toInt()), 500L, 1f, 1f, 1f, 0f)
                                        val url = item.url
                                        val activity = this@BookmarkFragment.activity
                                        if (activity != null) {
                                            sendOpenUrlIntent(activity, url, OpenMode.OPEN_IN_NEW_TAB)
                                        }
                                        // Opening a bookmark also closes the panel.
                                        this@BookmarkFragment.removeSelf()
                                    }
                                    1 -> {
                                        (this@BookmarkFragment.activity as MainActivity).playRipple(Point(event.rawX.toInt(), event.rawY.toInt()), 500L, 1f, 1f, 1f, 0f)
                                        val url = item.url
                                        val activity = this@BookmarkFragment.activity
                                        if (activity != null) {
                                            sendOpenUrlIntent(activity, url, OpenMode.BOOKMARKLET)
                                        }
                                        // Running a bookmarklet also closes the panel.
                                        this@BookmarkFragment.removeSelf()
                                    }
                                    // Collapses an open folder: the kind becomes 9 and is saved,
                                    // and the tree is rebuilt from storage. The old list minus the
                                    // new list is the number of rows that disappear, and those
                                    // rows are removed right after the folder. E.g. a folder at 5
                                    // with sizes 20 then 17 removes 3 rows starting at 6.
                                    8 -> {
                                        item.kind = 9
                                        val manager = BookmarkManager.obtain()
                                        manager.updateBookmark(item)

                                        val loaded = BookmarkManager.obtain().loadBookmarks()
                                        val oldList: List<Bookmark> = BookmarkManager.obtain().bookmarks
                                        val newList = BookmarkManager.obtain().buildTree(loaded).toMutableList()
                                        BookmarkManager.obtain().bookmarks = newList

                                        // Rebinds the folder row so its icon and color match the
                                        // new kind.
                                        this@BookmarkAdapter.notifyItemChanged(adapterPosition)
                                        val sizeOld = oldList.size
                                        val sizeNew = newList.size
                                        if (sizeOld != sizeNew) {
                                            this@BookmarkAdapter.notifyItemRangeRemoved(adapterPosition + 1, sizeOld - sizeNew)
                                        }
                                    }
                                    // Expands a closed folder: the kind becomes 8 and is saved,
                                    // the tree is rebuilt, and the new rows are announced as
                                    // inserted after the folder.
                                    9 -> {
                                        item.kind = 8
                                        val manager = BookmarkManager.obtain()
                                        manager.updateBookmark(item)

                                        val loaded = BookmarkManager.obtain().loadBookmarks()
                                        val oldList: List<Bookmark> = BookmarkManager.obtain().bookmarks
                                        val newList = BookmarkManager.obtain().buildTree(loaded).toMutableList()
                                        BookmarkManager.obtain().bookmarks = newList

                                        this@BookmarkAdapter.notifyItemChanged(adapterPosition)
                                        val sizeOld = oldList.size
                                        val sizeNew = newList.size
                                        if (sizeOld != sizeNew) {
                                            var count = 0

                                            val start: Int
                                            if (adapterPosition == sizeOld - 1) {
                                                // the expanded folder was the last row: every new row follows it
                                                count = sizeNew - sizeOld
                                                start = adapterPosition + 1
                                            } else {
                                                // The row that followed the folder before is
                                                // searched for in the new list. Every row before it,
                                                // counted from start, is a new row. E.g. folder at
                                                // 5, old row 6 now at new index 9: count 3, so rows
                                                // 6 to 8 are inserted.
                                                start = adapterPosition + 1
                                                val nextItemTag = oldList[start].tag

                                                // count the rows inserted before the item that used to follow the folder
                                                for (i in start until sizeNew) {
                                                    if (newList[i].tag == nextItemTag) break
                                                    count += 1
                                                }
                                            }
                                            this@BookmarkAdapter.notifyItemRangeInserted(start, count)
                                        }
                                    }
                                }
                                // Marks the tap as handled only after a tap outside edit mode has
                                // been acted on.
                                pressed = true
                            }
                        }
                    }
                }
                return pressed
            }

            /**
             * Called when a drag starts on this row.
             */
            override fun onSelected() {
                dragPending = true
            }

            /**
             * When a drag ends, the whole gesture is applied once: dragFrom holds the first source
             * index and dragTo the last target. moveItem leaves manager.bookmarks untouched, so
             * both index the list as it stood before the drag.
             */
            override fun onCleared() {
                // The flag is cleared on every drag end, including when no move was recorded.
                dragPending = false
                if (dragFrom != null && dragTo != null) {
                    val manager = BookmarkManager.obtain()
                    val from: Int = dragFrom!!
                    val to: Int = dragTo!!
                    // The move is applied only when there are at least two rows, the target is
                    // inside the list, and the row actually moved.
                    if (manager.bookmarks.size >= 2 && to < manager.bookmarks.size && from != to) {
                        val fromItem = manager.bookmarks[from]
                        val fromItemParent = fromItem.parent
                        // Dragged downward: the row goes right after toItem.
                        if (from < to) {
                            val toItem = manager.bookmarks[to]
                            var dropOn: Boolean = false
                            // An open folder must not land among its own descendants. When
                            // isChildOf places toItem under the folder's tag, the move is skipped
                            // and the redraw below puts the rows back.
                            if (fromItem.kind == 8) {
                                if (toItem.isChildOf(manager.bookmarks, fromItem.tag)) {
                                    dropOn = true
                                }
                            }
                            if (!dropOn) {
                                var nextItem: Bookmark? = null
                                // The new order falls between the neighbors. After the last row it
                                // is toItem.order + 1. Otherwise it is the midpoint, e.g. 10003.0
                                // and 10004.0 give 10003.5.
                                if (manager.bookmarks.size - 1 == to) {
                                    fromItem.order = toItem.order + 1
                                } else {
                                    nextItem = manager.bookmarks[to + 1]
                                    fromItem.order = (toItem.order + nextItem.order) / 2
                                }
                                // Dropped right under an open folder, the row moves into that
                                // folder. If its parent matches neither neighbor, it takes the
                                // next row's parent, or toItem's parent at the end of the list.
                                if (toItem.kind == 8) {
                                    fromItem.setParent(toItem.tag)
                                } else if (fromItemParent != toItem.parent && fromItemParent != nextItem?.parent) {
                                    if (nextItem == null) {
                                        fromItem.setParent(toItem.parent)
                                    } else {
                                        fromItem.setParent(nextItem.parent)
                                    }
                                }
                                // The row is saved first. Then the tree is rebuilt from the
                                // in-memory list and renumberAll is run.
                                manager.updateBookmark(fromItem)
                                manager.bookmarks = manager.buildTree(manager.bookmarks).toMutableList()
                                manager.renumberAll()
                            }
                        } else {
                            // Dragged upward to the top: the row gets an order one below the first
                            // row and becomes top level.
                            if (to == 0) {
                                val toItem = manager.bookmarks[to]
                                var dropOn: Boolean = false
                                if (fromItem.kind == 8) {
                                    if (toItem.isChildOf(manager.bookmarks, fromItem.tag)) {
                                        dropOn = true
                                    }
                                }
                                if (!dropOn) {
                                    fromItem.order = toItem.order - 1
                                    fromItem.setParent("")
                                    manager.updateBookmark(fromItem)
                                    manager.bookmarks = manager.buildTree(manager.bookmarks).toMutableList()
                                    manager.renumberAll()
                                }
                            } else {
                                // Dragged upward into the middle: the row goes between to − 1 and
                                // to, with the midpoint of their orders. E.g. 10002.0 and 10005.0
                                // give 10003.5.
                                val toItem = manager.bookmarks[to - 1]
                                var dropOn: Boolean = false
                                if (fromItem.kind == 8) {
                                    if (toItem.isChildOf(manager.bookmarks, fromItem.tag)) {
                                        dropOn = true
                                    }
                                }
                                if (!dropOn) {
                                    val nextItem = manager.bookmarks[to]
                                    fromItem.order = (toItem.order + nextItem.order) / 2
                                    // If the row above is an open folder, the row joins it.
                                    // Otherwise a row whose parent matches neither neighbor takes
                                    // the shared parent of the two neighbors, or the lower
                                    // neighbor's parent when they differ.
                                    if (toItem.kind == 8) {
                                        fromItem.setParent(toItem.tag)
                                    } else if (fromItemParent != toItem.parent && fromItemParent != nextItem.parent) {
                                        if (toItem.parent == nextItem.parent) {
                                            fromItem.setParent(toItem.parent)
                                        } else {
                                            fromItem.setParent(nextItem.parent)
                                        }
                                    }
                                    manager.updateBookmark(fromItem)
                                    manager.bookmarks = manager.buildTree(manager.bookmarks).toMutableList()
                                    manager.renumberAll()
                                }
                            }
                        }
                    }
                    // Redraws from the list in every case, which also undoes moveItem's animated
                    // positions when the move was skipped.
                    this@BookmarkAdapter.notifyDataSetChanged()
                }
                // Cleared on every drag end so the next gesture starts fresh in moveItem.
                dragFrom = null
                dragTo = null
            }
        }
    }

    /**
     * Holds the fixed fragment tag and the state that must outlive a single instance: the
     * add-current-page request and the scroll offset.
     */
    companion object : TaggedFragment<BookmarkFragment> {

        /**
         * Fixed tag string this fragment is registered under.
         */
        override val tag: String = "vwiWebCJtA3LRpWPRbTeiXKR"

        private val fragmentClass = BookmarkFragment::class

        /**
         * Set to true before the panel is shown to have it open the add dialog for the current
         * page. The first layout pass in onViewCreated reads it and clears it.
         */
        var addCurrentPage = false

        /**
         * Scroll offset written by onPause and applied by the next onViewCreated, shared by all
         * instances.
         */
        private var scrollOffset = 0
    }
}
