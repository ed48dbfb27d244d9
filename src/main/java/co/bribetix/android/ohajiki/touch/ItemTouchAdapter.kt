/*
 * Receives list moves and swipe dismissals, given as adapter positions.
 */
package co.bribetix.android.ohajiki.touch

interface ItemTouchAdapter {
    fun moveItem(fromPosition: Int, toPosition: Int): Boolean

    fun dismissItem(position: Int)
}
