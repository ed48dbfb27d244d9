/*
 * Grid layout manager whose programmatic smooth scrolls land the target item at the top edge and
 * run at a speed that scales with screen density.
 */
package co.bribetix.android.ohajiki.view

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics

class CustomLayoutManager : GridLayoutManager {

    constructor(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean)
            : super(context, spanCount, orientation, reverseLayout)

    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        // A null RecyclerView means no scroll is started.
        recyclerView?.let { rv ->
            startSmoothScroll(object : LinearSmoothScroller(rv.context) {
                override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                    return this@CustomLayoutManager.computeScrollVectorForPosition(targetPosition)
                }

                override fun getVerticalSnapPreference(): Int {
                    return LinearSmoothScroller.SNAP_TO_START
                }

                override fun calculateSpeedPerPixel(disM: DisplayMetrics?): Float {
                    // Gives milliseconds per pixel. At a densityDpi of 480, 50/480 ≈ 0.104 ms per
                    // pixel, so 1000px takes about 104 ms. With no display metrics, the scroller's
                    // default speed is used.
                    return disM?.let { 50f / disM.densityDpi } ?: super.calculateSpeedPerPixel(disM)
                }

            }.apply { targetPosition = position })
        }
    }
}
