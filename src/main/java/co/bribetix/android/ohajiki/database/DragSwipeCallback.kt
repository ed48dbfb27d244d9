/*
 * Sets up drag and swipe for a list: a long press starts a drag in any of the four directions, and
 * swiping is switched off for the user.
 */
package co.bribetix.android.ohajiki.database

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.touch.TouchCallback

class DragSwipeCallback(adapter: ItemTouchAdapter): TouchCallback(adapter) {
    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false //disable swiping in this implementation

    override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder): Int {
        // Drag flags allow all four directions. The swipe flag START is still given, but a user
        // gesture never starts a swipe because isItemViewSwipeEnabled returns false.
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                ItemTouchHelper.START)
    }
}
