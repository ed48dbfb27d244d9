/*
 * Drives drag-and-drop and swipe-to-dismiss for a RecyclerView. The helper asks getMovementFlags
 * which directions each item allows, and onMove and onSwiped turn finished gestures into adapter
 * position changes. onSelectedChanged and clearView mark the start and end of each gesture for
 * holders that implement ItemStateListener. During a swipe, onChildDraw fades and moves the item
 * view itself, and clearView restores its opacity from the shared alpha value.
 */
package co.bribetix.android.ohajiki.touch

import android.graphics.Canvas
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import co.bribetix.android.ohajiki.dipToPx

/**
 * ItemTouchHelper callback that forwards moves and swipes to an [ItemTouchAdapter].
 */
open class TouchCallback(private val adapter: ItemTouchAdapter) : ItemTouchHelper.Callback() {

    companion object {
        /**
         * Baseline opacity shared by every instance. Nothing here changes it, so clearView always
         * resets items to fully opaque and swipe fading starts from 1.
         */
        private var alpha: Float = 1.0F
    }

    override fun isItemViewSwipeEnabled() = true

    override fun isLongPressDragEnabled() = true

    /**
     * Auto-scroll at the edges moves a fixed 10 dip per call in the direction of the overshoot,
     * however long scrolling has lasted. For example, an offset of 30 or of -30 gives plus or
     * minus dipToPx(10), while an offset of -1, 0 or 1 stops scrolling.
     */
    override fun interpolateOutOfBoundsScroll(recyclerView: RecyclerView, viewSize: Int, offset: Int, totalSize: Int, msSinceStartScroll: Long): Int {
        return when{
            offset > 1 -> dipToPx(10)
            offset < -1 -> -1 * dipToPx(10)
            else -> 0
        }
    }

    override fun getBoundingBoxMargin(): Int {
        return super.getBoundingBoxMargin()
    }

    override fun getAnimationDuration(recyclerView: RecyclerView?, animationType: Int, p2: Float, p3: Float): Long {
        return super.getAnimationDuration(recyclerView, animationType, p2, p3)
    }

    override fun getMoveThreshold(viewHolder: RecyclerView.ViewHolder?): Float {
        return super.getMoveThreshold(viewHolder)
    }

    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return super.getSwipeEscapeVelocity(defaultValue)
    }

    override fun getSwipeVelocityThreshold(defaultValue: Float): Float {
        return super.getSwipeVelocityThreshold(defaultValue)
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder?): Float {
        return super.getSwipeThreshold(viewHolder)
    }

    /**
     * Grid layouts, including the CustomLayoutManager subclass, may drag in four directions but
     * cannot swipe. Any other layout drags only vertically and swipes toward either horizontal
     * edge.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) : Int {
        val dragFlags = if(recyclerView.layoutManager is GridLayoutManager)
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            else
                ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = if(recyclerView.layoutManager is GridLayoutManager) 0 else ItemTouchHelper.START or ItemTouchHelper.END
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only holders of the same view type may swap. When the types match, this returns true
        // whatever moveItem returns, so the helper treats the move as done.
        return if (viewHolder != null && target != null && viewHolder.itemViewType == target.itemViewType) {
            adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
            true
        } else
            false // not move NULL or Different types
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The adapter must remove the item at this position, or the swiped-away view stays blank.
        adapter.dismissItem(viewHolder.adapterPosition)
    }


    override fun clearView(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Undoes the fade applied during a swipe before telling the holder that the gesture has
        // ended.
        viewHolder.itemView.alpha = alpha
        if (viewHolder is ItemStateListener) {
            viewHolder.onCleared()
        }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with the swipe distance. With a width of 400px and dX of
            // -100, alpha is 1 - 0.25 = 0.75. At a full width's (or height's) travel it reaches 0.
            val itemAlpha = alpha - (Math.abs(dX) / viewHolder.itemView.width) - (Math.abs(dY) / viewHolder.itemView.height)
            viewHolder.itemView.alpha = itemAlpha
            viewHolder.itemView.translationX = dX
            viewHolder.itemView.translationY = dY
        } else {
            // Drags, and any state other than swipe, use the helper's default translation.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // The idle state, sent when a gesture ends, does not count as a selection. The end of a
        // gesture is reported through clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is ItemStateListener) {
            viewHolder.onSelected()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

}
