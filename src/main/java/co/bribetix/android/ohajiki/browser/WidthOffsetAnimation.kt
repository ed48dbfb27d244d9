/*
 * Sets a view's width to offset plus floatValue times range and places it below the status bar.
 * For example, offset 100, range 500 and value 0.4 give a width of 300.
 */
package co.bribetix.android.ohajiki.browser

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout

internal class WidthOffsetAnimation(
    private val offset: Int,
    private val range: Int,
    private val listener: TabSwipeListener,
    private val fullWidth: Int
) : (View, Float) -> Unit {

    override fun invoke(view: View, floatValue: Float) {
        view.layoutParams =
                RelativeLayout.LayoutParams(offset + (floatValue * range).toInt(), MATCH_PARENT)
                    .apply {
                        topMargin = listener.browser.statusBarHeight
                    }
    }
}
