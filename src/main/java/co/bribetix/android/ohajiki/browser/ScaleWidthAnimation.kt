/*
 * Sets a view's width to floatValue times range and its top margin to the status bar height. For
 * example, range 600 and value 0.25 give a width of 150.
 */
package co.bribetix.android.ohajiki.browser

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout

internal class ScaleWidthAnimation(
    private val range: Int,
    private val listener: TabSwipeListener,
    private val fullWidth: Int
) : (View, Float) -> Unit {

    override fun invoke(view: View, floatValue: Float) {
        view.layoutParams = RelativeLayout.LayoutParams((floatValue * range).toInt(), MATCH_PARENT).apply {
            topMargin = listener.browser.statusBarHeight
        }
    }
}
