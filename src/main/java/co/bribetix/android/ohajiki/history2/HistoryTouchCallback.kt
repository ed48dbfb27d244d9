/*
 * Sets touch rules for a RecyclerView list: dragging only up or down, swiping only toward the
 * start edge, and no long-press drag. Swiping stays off until swipeEnabled is set to true.
 */
package co.bribetix.android.ohajiki.history2

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.touch.TouchCallback

class HistoryTouchCallback(private val adapter: ItemTouchAdapter) : TouchCallback(adapter) {
    override fun isItemViewSwipeEnabled(): Boolean = swipeEnabled
    override fun isLongPressDragEnabled(): Boolean = false
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlag = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        // Items can only be swiped towards the start edge
        val swipeFlag = ItemTouchHelper.START
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlag, swipeFlag)
    }

    /**
     * Read on each isItemViewSwipeEnabled call, so it can be toggled at runtime.
     */
    var swipeEnabled = false
}
