/*
 * Sets up ItemTouchHelper for swiping only: long-press drag is off, swiping is on, and START is
 * the one direction allowed. In a left-to-right layout that means a row is swiped to the left, and
 * the given adapter is handed to TouchCallback.
 */
package co.bribetix.android.ohajiki.history

import android.support.v7.widget.RecyclerView

import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.touch.TouchCallback

class SwipeCallback(private val itemAdapter: ItemTouchAdapter) : TouchCallback(itemAdapter) {
    override fun isLongPressDragEnabled(): Boolean = false
    override fun isItemViewSwipeEnabled(): Boolean = true

    /**
     * A row counts as swiped once it has moved half of its width.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder?): Float = 0.5f

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // ItemTouchHelper.START: swipe toward the start edge only
        val swipeFlags = android.support.v7.widget.helper.ItemTouchHelper.START
        return android.support.v7.widget.helper.ItemTouchHelper.Callback.makeMovementFlags(0, swipeFlags)
    }
}
