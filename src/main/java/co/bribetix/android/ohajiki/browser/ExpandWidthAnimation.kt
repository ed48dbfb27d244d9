/*
 * Animates a view's RelativeLayout params from a progress value between 0 and 1. The width grows
 * from width to width plus margin, while leftMargin shrinks from margin to 0. The view stays below
 * the status bar.
 */
package co.bribetix.android.ohajiki.browser

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout

internal class ExpandWidthAnimation(
    private val width: Int,
    private val margin: Int,
    private val listener: TabSwipeListener,
    private val fullWidth: Int
) : (View, Float) -> Unit {

    override fun invoke(view: View, floatValue: Float) {
        // For example, width 800, margin 200 and value 0.5 give width 900 and leftMargin 100.
        view.layoutParams = RelativeLayout.LayoutParams(
            width + (margin * floatValue).toInt(),
            MATCH_PARENT
        ).apply {
            leftMargin = ((1f - floatValue) * margin).toInt()
            topMargin = listener.browser.statusBarHeight
        }
    }
}
