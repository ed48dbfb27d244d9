/*
 * Sets up the tab list's touch handling so a tab is dismissed by swiping it down past half its
 * size. Dragging up, left or right is allowed, but long-press does not start it.
 */
package co.bribetix.android.ohajiki.tab

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.touch.TouchCallback

class TabSwipeCallback(private val adapter: ItemTouchAdapter) : TouchCallback(adapter) {
    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = true

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder?) = 0.5f

    /**
     * DOWN is the only swipe direction, so swipes in other directions don't dismiss a tab.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val swipeFlags = ItemTouchHelper.DOWN
        val moveFlags = ItemTouchHelper.UP or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT

        return makeMovementFlags(moveFlags, swipeFlags)
    }
}
