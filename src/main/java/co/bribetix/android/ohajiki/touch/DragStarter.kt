/*
 * Callback for starting a drag on a given list item's view holder.
 */
package co.bribetix.android.ohajiki.touch

import android.support.v7.widget.RecyclerView

interface DragStarter {
    fun startDrag(viewHolder: RecyclerView.ViewHolder)
}
