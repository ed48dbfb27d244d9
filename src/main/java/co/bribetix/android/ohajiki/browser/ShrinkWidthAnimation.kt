/*
 * Sizes a view to width times floatValue while moving its left edge, which keeps the right edge
 * fixed at margin. For example, width 400, margin 500 and value 0.5 give width 200 and leftMargin
 * 300.
 */
package co.bribetix.android.ohajiki.browser

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout

internal class ShrinkWidthAnimation(
    private val width: Int,
    private val listener: TabSwipeListener,
    private val margin: Int
) : (View, Float) -> Unit {

    override fun invoke(view: View, floatValue: Float) {
        view.layoutParams = RelativeLayout.LayoutParams((width * floatValue).toInt(), MATCH_PARENT)
            .apply {
                // The qualified reference is needed because, inside apply, a plain width would
                // mean the LayoutParams field.
                leftMargin = margin - (floatValue * this@ShrinkWidthAnimation.width).toInt()
                topMargin = listener.browser.statusBarHeight
            }
    }
}
