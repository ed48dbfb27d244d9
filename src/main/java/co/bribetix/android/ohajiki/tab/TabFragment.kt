/*
 * Shows the open tabs as one horizontal strip of icon thumbnails backed by the TabStore singleton,
 * and passes tab gestures to the BrowserFragment that getTabRepository finds. onCreate seeds
 * sample tabs on first use. onViewCreated builds the RecyclerView but leaves sizing, the adapter
 * and the ItemTouchHelper to a single global layout pass, so adapter and itemTouchHelper are unset
 * until that pass runs. The adapter reads TabStore.items by position, so each change to the store
 * here is followed by a matching notify call. Drags are only recorded during the gesture and
 * written to the store when the touch ends, while taps select a tab and restamp its date, which
 * TabDateComparator uses to pick the latest tab.
 */
package co.bribetix.android.ohajiki.tab

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.RelativeLayout

import co.bribetix.android.ohajiki.AnalyticsManager
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.gesturePref
import co.bribetix.android.ohajiki.getFragmentColorRes
import co.bribetix.android.ohajiki.getScreenSize
import co.bribetix.android.ohajiki.hide
import co.bribetix.android.ohajiki.keyName
import co.bribetix.android.ohajiki.longPressTabGesture
import co.bribetix.android.ohajiki.navigation.DarknessMode
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.touch.DragStarter
import co.bribetix.android.ohajiki.touch.ItemStateListener
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.playClickSound
import co.bribetix.android.ohajiki.postDelayedCancellable
import co.bribetix.android.ohajiki.show
import co.bribetix.android.ohajiki.swipeDownTabGesture
import co.bribetix.android.ohajiki.tab.TabDimens.thumbnailSize

import java.util.Date

class TabFragment : Fragment(), DragStarter {
    /**
     * Created in onViewCreated, so getRecyclerView, applyDarkness and scrollToTab throw an
     * uninitialized property error if called before the view exists.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned only inside the first global layout pass, not directly in onViewCreated; updateTab
     * and startDrag depend on it being set.
     */
    lateinit var adapter: TabAdapter
    lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * Lazily created map from view id to found view, filled by findCachedView and emptied in
     * onDestroyView so views from a destroyed hierarchy are not handed out again.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun getRecyclerView(): RecyclerView {
        return recyclerView
    }

    /**
     * Set true at the end of onViewCreated; this class never resets it.
     */
    var viewCreated = false
    /**
     * Looks the BrowserFragment up through the hosting activity; it may be null, and every caller
     * here uses a safe call, so such calls then do nothing.
     */
    fun getTabRepository(): BrowserFragment? {
        return BrowserFragment.findFragment(activity)
    }

    /**
     * True between a view holder's onSelected and onCleared, that is while a tab is being dragged.
     */
    private var dragging: Boolean = false
    private var width: Int = 0
    /**
     * Non-null while a tap is being debounced; onClick ignores taps until the delayed callback
     * clears it.
     */
    private var pendingAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初回起動/初回表示
        if (AppSettings.getBoolean(AppSettings.FIRST_USAGE, true)) {
            AppSettings.setBoolean(AppSettings.FIRST_USAGE, false)

            // 4つサンプルのタブ追加
            val oneHour = 1000 * 60 * 60
            // Each generated tab takes the current value and bumps it, so the four sample tabs get
            // orders 10000.0, 10001.0, 10002.0 and 10003.0 in creation order.
            var counter = 10000.0
            // A local class so invoke can capture and increment counter; each call builds a tab,
            // caches its icon under the tab's tag and adds it to TabStore.
            class TabGen {
                operator fun invoke(
                    title: String,
                    url: String,
                    icon: Int?
                ): Tab {
                    // Dated one hour in the past, so the one tab restamped to now below becomes
                    // the newest.
                    val nowDate = Date(Date().time - oneHour)
                    val order = counter
                    counter++
                    val tab = Tab(
                        url = url,
                        date = nowDate,
                        order = order,
                        title = title
                    )
                    if (icon != null) {
                        val tabIconBitmap =
                            BitmapFactory.decodeResource(
                                resources,
                                icon
                            )
                        // Saved under tab.tag, the same key onBindViewHolder passes to loadIcon.
                        Tab.TabIconCache.saveIcon(
                            context.applicationContext,
                            tab.tag, tabIconBitmap
                        )
                    }
                    TabStore.getInstance().addItem(
                        tab
                    )
                    return tab
                }
            }

            val tabGen = TabGen()
            val googleTab = tabGen(
                "Google",
                "https://www.google.com",
                R.drawable.ts_google
            )
            tabGen(
                "Bing",
                "http://www.bing.com/",
                R.drawable.ts_bing
            )
            tabGen(
                "DuckDuckGo",
                "https://duckduckgo.com/",
                R.drawable.ts_duckduckgo
            )
            tabGen(
                "Privacy Policy",
                "https://policy.example/privacy?hl=ja",
                R.mipmap.ic_launcher
            )
            // Google を最終閲覧表示
            googleTab.date = Date()
            // Storing the restamped first tab makes it the latest by TabDateComparator, so the
            // first layout pass picks it when the intent brings no URL.
            TabStore.getInstance().updateItem(googleTab)

        }
    }

    /**
     * Returns null without inflating when the inflater is null.
     */
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /**
         * タブ画面のレイアウト
         */
        return inflater?.inflate(R.layout.fragment_tab, container, false)
    }

    /**
     * Builds the tab bar in code inside the inflated wrapper, then registers a one-shot global
     * layout listener, because real sizes exist only after measuring.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        (findCachedView(R.id.wrapper) as RelativeLayout).apply {
            background = ContextCompat.getDrawable(
                activity,
                android.R.color.transparent
            )
        }

        /**
         * recyclerView
         */
        recyclerView = RecyclerView(activity)
        // Must follow the assignment above; the adapter is still null here, so only the background
        // is set.
        applyDarkness()
        // wrapperにrecyclerViewを追加
        (findCachedView(R.id.wrapper) as RelativeLayout).also {
            it.addView(recyclerView)
        }

        /** get best size of User device */
        recyclerView.apply {
            // A one-row horizontal grid, so tabs run left to right in TabStore order.
            setLayoutManager(
                GridLayoutManager(
                    activity,
                    1,
                    GridLayoutManager.HORIZONTAL,
                    false
                )
            )
            // Provisional size of screen width by 70dp; the layout pass replaces it with measured
            // values.
            layoutParams =
                RelativeLayout.LayoutParams(context.getScreenSize().x, 70.dipToPx())
        }.also {
            val layout = view as RelativeLayout
            layout.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val width = layout.measuredWidth
                    val height = layout.measuredHeight

                    // web_width is the longer side and web_height the shorter, e.g. a 1080x1920
                    // layout gives 1920 and 1080.
                    val web_width = width.coerceAtLeast(height)
                    val web_height = width.coerceAtMost(height)

                    // 初期表示
                    adapter = TabAdapter(this@TabFragment).also {
                        // Adapter and touch helper are first created here, so they exist only
                        // after the first layout.
                        recyclerView.adapter = it
                    }

                    // タブスワイプ
                    val callback = TabSwipeCallback(adapter)
                    // TabSwipeCallback is handed the adapter so its swipe and drag handling can
                    // act on it.
                    itemTouchHelper = ItemTouchHelper(callback).apply {
                        attachToRecyclerView(recyclerView)
                    }

                    this@TabFragment.width = width

                    // タブバーのサイズ調整
                    val isLandscape =
                        resources.configuration.orientation ==
                                Configuration.ORIENTATION_LANDSCAPE
                    // The bar spans the side it lies along and is iconSize tall, with top margin
                    // web_width - iconSize; e.g. portrait 1080x1920 with an iconSize of 150 gives
                    // 1770.
                    recyclerView.layoutParams = RelativeLayout.LayoutParams(
                        if (isLandscape) height else width,
                        TabDimens.iconSize
                    ).also {
                        it.topMargin = web_width - TabDimens.iconSize
                    }

                    // Half of the spare width pads each side; e.g. width 1080 and thumbnailSize
                    // 200 give 440 per side. With ScrollToTabRunnable scrolling to thumbnailSize *
                    // index, tab index then sits between the two paddings.
                    val widthNew =
                        (if (isLandscape) height else width) - thumbnailSize
                    val paddingHalf = widthNew / 2
                    recyclerView.setPadding(paddingHalf, 0, paddingHalf, 0)
                    // Lets items draw into the padding instead of being cut off at it.
                    recyclerView.setClipToPadding(false)

                    // 表示更新
                    if (isAdded) {
                        // Guarded because the pass can run after the fragment was detached.
                        adapter.notifyDataSetChanged()
                    }

                    // インテントのURLから起動
                    activity?.intent?.data?.toString().also {
                        if (it != null &&
                            URLUtil.isValidUrl(activity.intent.data.toString())
                        ) {
                            sendOpenUrlIntent(
                                context,
                                it,
                                OpenMode.OPEN_IN_NEW_TAB
                            )
                            activity?.intent?.data = null
                        } else {
                            // Without such a URL, the newest tab by date is selected when the
                            // browser has no current web view tag, or only scrolled to when it has
                            // one.
                            if (TabStore.getInstance().items.isNotEmpty()) {
                                getTabRepository()?.also {
                                    // sortedWith returns a sorted copy, so the store's order-based
                                    // list is left as is.
                                    TabStore.getInstance().items.sortedWith(
                                        TabDateComparator()
                                    ).lastOrNull()?.also { tab ->
                                        if (it.currentWebViewTag == null) {
                                            selectTab(tab.tag)
                                        } else {
                                            scrollToTab(tab.tag)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // 一度だけ実行
                    layout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // 横向き切り替え
                    if (isLandscape) {
                        // In landscape the root is rotated a quarter turn counter-clockwise and
                        // made a web_width square with top margin height - width; e.g. a 1920x1080
                        // layout becomes a 1920 square shifted up by 840.
                        layout.rotation = -90f
                        layout.layoutParams = RelativeLayout.LayoutParams(
                            web_width,
                            web_width
                        ).also {
                            it.topMargin = height - width
                        }
                    }
                }
            })
        }

        // viewCreated is set only after super returns, while the layout listener is still pending.
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops the debounce action so no callback refers to this fragment after destruction.
        pendingAction = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cached views belong to the destroyed hierarchy; clearing forces findCachedView to look
        // them up in the new one.
        viewCache?.clear()
    }

    /**
     * ドラッグ開始
     *
     * @param viewHolder [RecyclerView.ViewHolder]
     */
    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        // Needs itemTouchHelper, which exists only after the first layout pass.
        itemTouchHelper.startDrag(viewHolder)
    }

    /**
     * Takes the darkness mode's colours: the bar's background here, each tab's in onBindViewHolder.
     */
    fun applyDarkness() {
        recyclerView.background = ContextCompat.getDrawable(
            activity, if (DarknessMode.enabled) {
                R.color.tab_bar_background_dk
            } else {
                R.color.tab_bar_background
            }
        )
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * スクロール
     *
     * @param tag [String]
     */
    fun scrollToTab(tag: String) {
        // The tab's index in TabStore.items is also its adapter position; an unknown tag does
        // nothing. Posting runs the scroll after the current message, so pending layout is done
        // first.
        val index = TabStore.getInstance().items.indexOfFirst { it.tag == tag }
        if (index >= 0) {
            recyclerView.post(ScrollToTabRunnable(index, this))
        }
    }

    /**
     * タッチ
     */
    fun touchTab(tag: String) {
        // Stamping the current time makes this tab the newest for TabDateComparator; an unknown
        // tag is ignored.
        TabStore.getInstance().findByTag(tag)?.apply {
            this.date = Date()
            TabStore.getInstance().updateItem(this)
        }
    }

    /**
     * タブ更新
     */
    fun updateTab(tag: String, title: String?, url: String?, bitmap: Bitmap?) {
        // When url and bitmap are both null the call returns here, so a title-only update is never
        // applied.
        if (url == null && bitmap == null) {
            return
        }
        TabStore.getInstance().findByTag(tag)?.let {
            if (title != null) {
                it.title = title
            }
            // A null url keeps the tab's current url.
            if (url != null) {
                it.url = url
            }
            // Saving the bitmap under the tab's tag lets the next bind load the new icon.
            if (bitmap != null) {
                Tab.TabIconCache.saveIcon(
                    context.applicationContext,
                    it.tag, bitmap
                )
            } else {
                TabStore.getInstance().updateItem(it)
            }
            with(adapter) {
                // The position is found again in the store; notifyItemChanged then rebinds just
                // that row.
                val position = TabStore.getInstance().items.indexOfFirst { tab ->
                    tab.tag == it.tag
                }
                if (position >= 0) {
                    TabStore.getInstance().updateItem(TabStore.getInstance().items[position])
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * タブ選択
     */
    fun selectTab(tag: String) {
        // Does nothing when no BrowserFragment is found.
        getTabRepository()?.selectTab(tag)
    }

    /**
     * Moves forward and wraps from the last tab to the first, e.g. with three tabs index 2 gives
     * index 0; null with fewer than two tabs or an unknown tag.
     */
    fun nextTabTag(tag: String): String? {
        val tabs = TabStore.getInstance().items
        if (tabs.size >= 2) {
            val currentIndex = tabs.indexOfFirst { it.tag == tag }
            if (currentIndex < 0) {
                return null
            }
            val nextIndex = if (currentIndex == tabs.size - 1) 0 else currentIndex + 1
            return tabs[nextIndex].tag
        }
        return null
    }

    /**
     * Moves backward and wraps from the first tab to the last, e.g. with three tabs index 0 gives
     * index 2; null with fewer than two tabs or an unknown tag.
     */
    fun previousTabTag(tag: String): String? {
        val tabs = TabStore.getInstance().items
        if (tabs.size >= 2) {
            val currentIndex = tabs.indexOfFirst { it.tag == tag }
            if (currentIndex < 0) {
                return null
            }
            val previousIndex = if (currentIndex == 0) tabs.size - 1 else currentIndex - 1
            return tabs[previousIndex].tag
        }
        return null
    }

    companion object TabNavigation : TaggedFragment<TabFragment> {
        override val tag: String = "pfjWTpGQinH4PecnzFDFrBNK"
        private val logger = TabFragment::class
    }

    /**
     * Inner so it can reach the fragment's context, pendingAction and helper methods; every
     * position it handles is an index into TabStore.items.
     */
    inner class TabAdapter(private val dragStartListener: DragStarter) :
        ItemTouchAdapter, RecyclerView
        .Adapter<TabAdapter.TabViewHolder>() {
        // fromPosition keeps the start of the drag across repeated moveItem calls, and toPosition
        // keeps the latest target. Both are applied to the store only in onCleared.
        private var fromPosition: Int? = null
        private var toPosition: Int? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
            return TabViewHolder(
                LayoutInflater.from(activity)
                    .inflate(R.layout.item_tab, parent, false)
            )
        }

        override fun onBindViewHolder(holder: TabViewHolder?, position: Int) {
            TabStore.getInstance().items.get(position).also {
                // This return sits in an inline lambda, so a null holder leaves onBindViewHolder
                // entirely and the apply block below is skipped.
                if (holder == null) {
                    return
                }
                holder.tab = it
            }.apply {
                // Inside apply, this is the bound Tab, so the icon is loaded by its tag; with no
                // cached icon the view is hidden.
                val bitmap = Tab.TabIconCache
                    .loadIcon(context.applicationContext, this.tag)
                if (bitmap != null) {
                    holder!!.iconView.show()
                    holder.iconView.setImageBitmap(bitmap)
                    // Initial size
                    holder.iconView.imageMatrix.let {
                        // Scales the bitmap's width to thumbnailSize, e.g. a 400 px wide icon with
                        // thumbnailSize 200 gets 0.5.
                        val scale: Float = thumbnailSize.toFloat() / bitmap.width
                        it.setScale(scale, scale)
                        // Setting the matrix back applies the changed scale to the view.
                        holder.iconView.imageMatrix = it
                    }
                } else {
                    holder!!.iconView.hide()
                }
                // Like applyDarkness, the colour follows DarknessMode at bind time, so a mode
                // change shows only after rows are rebound.
                holder.iconView.setBackgroundColor(
                    this@TabFragment.getFragmentColorRes(
                        if (DarknessMode.enabled) {
                            R.color.gray3
                        } else {
                            R.color.white
                        }
                    )
                )
            }
        }

        override fun getItemCount(): Int {
            // Read live from the store, so the count matches as soon as the store changes.
            return TabStore.getInstance().items.size
        }

        override fun dismissItem(position: Int) {

            // Out-of-range positions remove nothing. The store entry is deleted before
            // notifyItemRemoved so the count already matches, and then the BrowserFragment is told
            // to remove the tab.
            if (position < TabStore.getInstance().items.size) {
                TabStore.getInstance().items[position].also { tab ->
                    TabStore.getInstance().deleteByTag(tab.tag)
                    notifyItemRemoved(position)
                    getTabRepository()?.removeTab(tab.tag)
                }
            }

            AnalyticsManager.getAnalytics().logEvent(gesturePref, Bundle().also {
                it.putString(keyName, swipeDownTabGesture)
            })
        }

        // Only animates the rows; the store is untouched until onCleared, so a drag through 1 to 2
        // then 2 to 3 keeps fromPosition 1, ends with toPosition 3 and leads to one store move 1
        // to 3. A move onto the same position returns false.
        override fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
            if (fromPosition == toPosition) {
                return false
            }
            if (this.fromPosition == null) {
                this.fromPosition = fromPosition
            }
            this.toPosition = toPosition
            notifyItemMoved(fromPosition, toPosition)
            return true
        }

        fun insertTab(tab: Tab, position: Int) {
            // Orders are doubles so a tab can fit between neighbours: inserting at 2 between
            // orders 10001.0 and 10002.0 gives 10001.5. Position 0 takes 9999.0 after
            // resetPositions, a position equal to the size takes the last order plus one, and a
            // larger position recurses with the size. Negative positions leave the store alone.
            if (position >= 0) {
                val store = TabStore.getInstance()
                val newOrder = when (position) {
                    // first
                    0 -> {
                        store.resetPositions()
                        9999.0
                    }
                    // last
                    store.items.size -> {
                        (store.items[store.items.size - 1].order + 1)
                    }
                    // middle, or outside, which goes to the end
                    else -> {
                        if (position > store.items.size) {
                            insertTab(tab, store.items.size)
                            return
                        } else {
                            val prev =
                                store.items[position - 1].order
                            val next = store.items[position].order
                            (prev + next) / 2.0
                        }
                    }
                }
                tab.order = newOrder
                store.addItem(tab)
                if (store.items.size > 1) {
                    // Re-sorting by order after adding keeps list positions, and so adapter
                    // positions, in order sequence.
                    store.items.sortWith(
                        compareBy { it.order }
                    )
                }
            }
            notifyItemInserted(position)
        }

        // Shows one tab's icon; click and long-click listeners are set in init, and the
        // ItemStateListener callbacks bracket a drag.
        inner class TabViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView),
            View.OnClickListener, View.OnLongClickListener, ItemStateListener {
            /**
             * Set by onBindViewHolder before the row can be tapped.
             */
            lateinit var tab: Tab
            val iconView: ImageView

            override fun onClick(view: View?) {
                // 二重タップ防止
                if (pendingAction == null) {
                    getTabRepository()?.also {
                        view?.playClickSound()
                        // Selecting and then stamping the date makes the tapped tab the newest,
                        // which the first layout pass later relies on to find the latest tab.
                        it.selectTab(tab.tag)
                        touchTab(tab.tag)
                    }

                    pendingAction = postDelayedCancellable(120L) {
                        pendingAction?.invoke()
                        pendingAction = null
                    }
                }
            }

            override fun onSelected() {
                // Drag start; the matching onCleared commits the move.
                dragging = true
            }

            override fun onCleared() {
                dragging = false

                // Applies the whole drag as a single store move from the first source to the last
                // target, then rebinds every row since store and adapter positions may differ.
                // Both fields are reset even when nothing moved.
                fromPosition?.let { oldPosition ->
                    toPosition?.let { newPosition ->
                        TabStore.getInstance().moveItem(oldPosition, newPosition)

                        notifyDataSetChanged()
                    }
                }
                fromPosition = null
                toPosition = null
            }

            /**
             * Opens the tab list and logs the gesture; returning true consumes the long press so
             * onClick does not also fire.
             */
            override fun onLongClick(view: View?): Boolean {
                if (view == null) {
                    return false
                }
                getTabRepository()?.showTabList()

                AnalyticsManager.getAnalytics().logEvent(gesturePref, Bundle().also {
                    it.putString(keyName, longPressTabGesture)
                })

                return true
            }

            init {
                // The cast fails if the found view is not an ImageView.
                iconView = itemView.findViewById(R.id.ss) as ImageView
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)
            }
        }

    }

    /**
     * Caches only successful lookups, so a missing id is searched again on each call; returns null
     * while the fragment has no view.
     */
    private fun findCachedView(resourceId: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        var view = viewCache?.get(resourceId)
        if (view == null) {
            view = this.view?.findViewById(resourceId)
            if (view != null) {
                viewCache?.put(resourceId, view)
            }
        }

        return view
    }
}
