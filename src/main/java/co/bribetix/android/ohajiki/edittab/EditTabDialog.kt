/*
 * A full-screen dialog fragment lists the tabs held in the TabStore singleton. From it the user
 * can open a tab, delete one, reorder tabs by dragging, or delete all of them. The adapter reads
 * each row straight from TabStore.getInstance().items by position, so every change to the store is
 * followed by an adapter notification. During a drag, moves are only animated; the store itself is
 * reordered when the held row is cleared. The tag of a tapped row is sent back to the target
 * fragment's onActivityResult under resultKey when the dialog is dismissed.
 */
package co.bribetix.android.ohajiki.edittab

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.MotionEventCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import co.bribetix.android.ohajiki.IconFont
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.bookmark.SwipeTouchCallback
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.getFragmentColorRes
import co.bribetix.android.ohajiki.navigation.DarknessMode
import co.bribetix.android.ohajiki.navigation.applyBackground
import co.bribetix.android.ohajiki.navigation.applyTextColor
import co.bribetix.android.ohajiki.touch.DragStarter
import co.bribetix.android.ohajiki.touch.ItemStateListener
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.tab.Tab
import co.bribetix.android.ohajiki.tab.TabStore
import co.bribetix.android.ohajiki.vibrateOnTap

class EditTabDialog :
        DialogFragment(),
        View.OnClickListener,
        DragStarter
{
    companion object {
        private val argumentKey = String.generateUuid()
        /**
         * The key comes from a call rather than a literal, so a receiving fragment has to look up
         * the extra through getResultKey.
         */
        private val resultKey = String.generateUuid()

        fun getResultKey() = resultKey
    }

    // This is the tag of the row the user tapped. It stays null when the dialog is closed any
    // other way, and then the result intent carries no extra.
    private var selectedTab: String? = null
    // This is the tag of the row to highlight. refreshCurrentTab sets it again after each delete
    // or reorder.
    private var currentTab: String? = null
    private lateinit var rv: RecyclerView
    private lateinit var adapter: EditTabAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var wrapper: RelativeLayout
    private lateinit var buttonDeleteAll: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity, R.style.editTabDialog)
        // requestFeature has to run before setContentView below, because the window rejects
        // feature requests once content has been added.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val content = View.inflate(dialog.context, R.layout.dialog_edit_tab, null)
        dialog.setContentView(content)

        // The display size sets the list height below. For example, a 1920-pixel-tall display
        // gives the list 1536 pixels.
        val wm = dialog.context.getSystemService(Context.WINDOW_SERVICE)
                as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)

        // The cast requires the root of dialog_edit_tab to be a RelativeLayout.
        wrapper = content as RelativeLayout

        rv = content.findViewById(R.id.rv) as RecyclerView
        // the list takes 80% of the screen height
        rv.layoutParams.height = (size.y * 0.8).toInt()
        rv.layoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false)
        adapter = EditTabAdapter(this)
        rv.adapter = adapter
        rv.addItemDecoration(DividerDecoration(dialog.context))

        val callback = SwipeTouchCallback(adapter)
        // The helper is kept in a field because startDrag needs it when a row's handle is pressed.
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(rv)

        refreshCurrentTab()

        // This scrolls to the current tab's index in store order, which is also the adapter's
        // order.
        currentTab?.let { tag ->
            val position = TabStore.getInstance()
                    .items.indexOfFirst {
                        it.tag == tag
                    }
            rv.scrollToPosition(position)
        }

        // This runs after the scroll above, so it always decides the final scroll. It targets the
        // newest-dated tab by its index in the store order.
        TabStore.getInstance().items
                .sortedWith(TabSortComparator()).lastOrNull()?.let { tab ->
            currentTab = tab.tag
            val position = TabStore.getInstance().items
                    .indexOfFirst { item -> item.tag == tab.tag }
            rv.scrollToPosition(position)
        }

        buttonDeleteAll = content.findViewById(R.id.buttonDeleteAll) as Button
        buttonDeleteAll.setOnClickListener(this)

        // The background and delete-all text colors follow the darkness mode that is active when
        // the dialog is built.
        if (DarknessMode.enabled) {
            wrapper.setBackgroundColor(getFragmentColorRes(R.color.gray5))
            buttonDeleteAll.setTextColor(getFragmentColorRes(R.color.button_destractive_light))
        } else {
            wrapper.setBackgroundColor(getFragmentColorRes(R.color.grayE))
            buttonDeleteAll.setTextColor(getFragmentColorRes(R.color.button_destractive))
        }

        return dialog
    }

    // the current tab is the newest one in date order
    private fun refreshCurrentTab() {
        TabStore.getInstance().items
                .sortedWith(TabSortComparator())
                .lastOrNull()?.let {
                    tab -> currentTab = tab.tag
                }
    }

    private class TabSortComparator: Comparator<Tab> {
        override fun compare(o1: Tab?, o2: Tab?): Int {
            // compareValues puts null before any value, so a null tab or date comes first.
            // Otherwise dates ascend, so the newest tab comes last.
            return compareValues(o1?.date, o2?.date)
        }
    }

    // Only the delete-all button registers this listener, so any non-null click asks for
    // confirmation first.
    override fun onClick(v: View?) {
        v?.let {
            val d = AlertDialog.Builder(activity)
            d.setMessage(R.string.delete_all_tab_ask)
            d.setPositiveButton(R.string.c_delete) { _, _ ->
                val readCount = TabStore.getInstance().items.size
                // map copies the tags into a new list first, so deleteByTag never shrinks the list
                // being iterated.
                TabStore.getInstance().items
                        .map {
                            it.tag
                        }
                        .forEach {
                            TabStore.getInstance().deleteByTag(it)
                            // When a browser fragment is found, each tab is also removed from it.
                            // When none is found, only the store is cleared.
                            val browserFragment = BrowserFragment.findFragment(activity)
                            if (browserFragment != null) {
                                browserFragment.removeTab(it)
                            }
                        }
                adapter.notifyItemRangeRemoved(0, readCount)
                this.dismiss()
            }
            d.setNegativeButton(android.R.string.cancel, NoOpClickListener.instance)
            d.create().show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Every dismissal reports RESULT_OK, whether or not a row was picked. The caller must set a
    // target fragment before showing the dialog, because targetFragment is used here without a
    // null check.
    override fun onDismiss(dialog: DialogInterface?) {
        val selected = selectedTab
        val intent = Intent().apply {
            if (selected != null) {
                putExtra(resultKey, selected)
            }
        }
        targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        super.onDismiss(dialog)
    }

    // This is called by a row's touch listener on ACTION_DOWN and hands that row to the
    // ItemTouchHelper.
    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    private class NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
        companion object {
            val instance = NoOpClickListener()
        }
    }

    inner class EditTabAdapter(private val dragStartListener: DragStarter) :
            RecyclerView.Adapter<EditTabAdapter.TabViewHolder>(),
            ItemTouchAdapter
    {

        // first source position of the running drag
        var pendingFrom: Int? = null

        // latest target position of the running drag
        var pendingTo: Int? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                : EditTabAdapter.TabViewHolder
        {
            val view = LayoutInflater.from(activity)
                    .inflate(R.layout.item_edit_tab, parent, false)
            return TabViewHolder(view)
        }

        override fun onBindViewHolder(holder: EditTabAdapter.TabViewHolder?, position: Int) {
            // Rows are indexed directly into the store, so the store and the adapter notifications
            // must stay in step.
            val tab = TabStore.getInstance().items[position]
            holder?.let {
                it.item = tab
                it.titleView.text = tab.title

                val tabIcon = Tab.loadIcon(
                        this@EditTabDialog.context.applicationContext, tab.tag)

                if (tabIcon != null) {
                    it.previewView.setImageBitmap(tabIcon)
                    val matrix = it.previewView.imageMatrix
                    // The scale makes the icon's width 40 dp. For example, with 40 dp at 120 px, a
                    // 160 px wide icon gets a scale of 0.75.
                    val scale: Float = dipToPx(40).toFloat() / tabIcon.width
                    matrix.setScale(scale, scale)
                    it.previewView.imageMatrix = matrix
                }

                // New listeners are attached on each bind, so recycled holders never keep a
                // listener from an earlier row.
                it.handleView.setOnTouchListener(
                        it.TabTouchListener())
                it.deleteView.setOnClickListener(
                        it.TabDeleteListener())

                it.titleView.applyTextColor()
                it.handleView.applyTextColor()

                // Striping by position parity runs first, so the current-tab color below replaces
                // it on that single row.
                it.itemView.applyBackground(it.adapterPosition % 2 == 0)

                if (DarknessMode.enabled) {
                    if (tab.tag == currentTab) {
                        val color = ContextCompat.getColor(
                                this@EditTabDialog.context,
                                R.color.edit_tab_current_background_dark
                        )
                        it.itemView.setBackgroundColor(color)
                    }
                } else {
                    if (tab.tag == currentTab) {
                        val color = ContextCompat.getColor(
                                this@EditTabDialog.context,
                                R.color.edit_tab_current_background
                        )
                        it.itemView.setBackgroundColor(color)
                    }
                }
            }
        }

        // Moving to the same position returns false and records nothing. For example, a drag from
        // 2 through 3 to 4 calls moveItem(2,3) and then moveItem(3,4), leaving pendingFrom at 2
        // and pendingTo at 4. The store later moves position 2 to 4 in one step.
        override fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
            return if (fromPosition == toPosition) {
                false
            } else {
                if (pendingFrom == null) pendingFrom = fromPosition
                pendingTo = toPosition
                notifyItemMoved(fromPosition, toPosition)
                true
            }
        }

        // A swipe removes the tab the same way the row's delete button does.
        override fun dismissItem(position: Int) {
            removeTab(position)
        }

        override fun getItemCount(): Int {
            return TabStore.getInstance().items.size
        }

        fun removeTab(index: Int) {
            // Ignores positions past the end or before the start, for example a row that was
            // already removed.
            if (index >= 0 && index < TabStore.getInstance().items.size) {
                val tab = TabStore.getInstance().items[index]
                TabStore.getInstance().deleteByTag(tab.tag)
                // Refreshed before the removal notice so the rows rebound after it see the new
                // current tab.
                refreshCurrentTab()

                notifyItemRemoved(index)
                // Every remaining row is rebound, because removing one row shifts the parity
                // striping of those below it and may move the highlight.
                notifyItemRangeChanged(0, itemCount)

                val browserFragment = BrowserFragment.findFragment(activity)
                if (browserFragment != null) {
                    browserFragment.removeTab(tab.tag)
                }
            }
        }

        inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
                View.OnClickListener, ItemStateListener {

            val previewView: ImageView
            val titleView: TextView
            val deleteView: TextView
            val handleView: TextView

            /**
             * Set in onBindViewHolder. A tap is only possible on a bound row, so onClick finds it
             * initialized.
             */
            lateinit var item: Tab

            /**
             * Picking up a row needs no visual change here.
             */
            override fun onSelected() {
            }

            // the store is only reordered once the drag has finished
            override fun onCleared() {
                // Nothing is written to the store unless at least one real move was recorded.
                // After the reorder, the highlight is recomputed and every row is rebound.
                pendingFrom?.let {
                    pendingTo?.let { it1 ->
                        TabStore.getInstance().moveItem(it, it1)
                        refreshCurrentTab()
                        notifyDataSetChanged()
                    }
                }
                // Both fields are reset even when no move happened, so the next drag starts fresh.
                pendingFrom = null
                pendingTo = null
            }

            init {
                previewView = itemView.findViewById(R.id.previewView) as ImageView
                titleView = itemView.findViewById(R.id.titleView) as TextView
                deleteView = itemView.findViewById(R.id.deleteView) as TextView
                handleView = itemView.findViewById(R.id.handleView) as TextView
                // The delete and handle views draw their glyphs with the FONTAWESOME typeface.
                val iconFont = IconFont.FONTAWESOME.loadTypeface(this@EditTabDialog.context)
                deleteView.typeface = iconFont
                handleView.typeface = iconFont
                itemView.setOnClickListener(this)
            }

            /**
             * Tapping records the tag and dismisses the dialog, and onDismiss then sends the tag
             * to the target fragment.
             */
            override fun onClick(v: View?) {
                v?.let { it.vibrateOnTap() }
                selectedTab = item.tag
                dismiss()
            }

            inner class TabDeleteListener : View.OnClickListener {
                override fun onClick(v: View?) {
                    // When the holder has no position, adapterPosition is -1, and removeTab's
                    // range check ignores it.
                    removeTab(adapterPosition)
                }
            }

            inner class TabTouchListener : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // Only ACTION_DOWN starts a drag. Returning false leaves the event unconsumed
                    // for every action.
                    when (event?.let { MotionEventCompat.getActionMasked(it) }) {
                        MotionEvent.ACTION_DOWN -> {
                            dragStartListener.startDrag(this@TabViewHolder)
                        }
                    }
                    return false
                }
            }

        }

    }

    // A divider is drawn under each visible row, and extra space is added above the first row and
    // below the last.
    inner class DividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

        private val drawable: Drawable

        init {
            drawable = ContextCompat.getDrawable(context, R.drawable.line_divider)
        }

        override fun onDraw(c: Canvas?, parent: RecyclerView?) {
            c?.let { canvas ->
                parent?.let {
                    // Dividers are inset 40 dp from both edges of the list.
                    val left = dipToPx(40)
                    val right = it.width - dipToPx(40)

                    (0 until it.childCount).forEach { i ->
                        val view = it.getChildAt(i)

                        val lp = view.layoutParams as RecyclerView.LayoutParams
                        // Each divider starts just below its child's bottom margin and is as tall
                        // as the drawable's intrinsic height.
                        val top = view.bottom + lp.bottomMargin
                        val bottom = top + drawable.intrinsicHeight

                        drawable.setBounds(left, top, right, bottom)
                        drawable.draw(canvas)
                    }

                }
            }
        }

        override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
            parent?.let {rv ->
                outRect?.let { rect ->
                    view?.let { v ->
                        val position = rv.getChildAdapterPosition(v)
                        // The first row gets 5 dp of top space and the last gets 20 dp of bottom
                        // space. With a single row, position 0 matches the first branch only, so
                        // that row gets the top space alone.
                        when (position) {
                            0 -> {
                                rect.set(0, dipToPx(5), 0, 0)
                            }
                            adapter.itemCount - 1 -> {
                                rect.set(0, 0, 0, dipToPx(20))
                            }
                        }
                    }
                }
            }
        }

    }

}
