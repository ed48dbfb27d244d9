/*
 * Configures touch handling where a long press starts dragging a row up or down and a swipe toward
 * the start edge is allowed; the end edge is not.
 */
package co.bribetix.android.ohajiki.bookmark

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.touch.TouchCallback

class LongPressTouchCallback(private val adapter: ItemTouchAdapter) : TouchCallback(adapter) {

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START)
    }
}
