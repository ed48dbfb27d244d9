package co.bribetix.android.ohajiki.history

import android.support.v7.widget.RecyclerView

import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import co.bribetix.android.ohajiki.touch.TouchCallback

/**
 * Swipe callback for the history list. The movement flags it returns carry only the start-edge
 * swipe value.
 */
class SwipeCallback(private val itemAdapter: ItemTouchAdapter) : TouchCallback(itemAdapter) {
    override fun b(): Boolean = false
    override fun c(): Boolean = true

    override fun a(viewHolder: RecyclerView.w?): Float = 0.5f

    override fun a(recyclerView: RecyclerView, viewHolder: RecyclerView.w): Int {
        // ItemTouchHelper.START: swipe toward the start edge only
        val swipeFlags = 16
        return android.support.v7.widget.a.a_2.a_3.b(0, swipeFlags)
    }
}
