package co.bribetix.android.ohajiki.browser

import android.view.View
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.noneSentinel

internal class ExpandWidthAnimation(
    private val width: Int,
    private val margin: Int,
    private val listener: TabSwipeListener,
    private val fullWidth: Int
) : (View, Float) -> Unit {

    override fun invoke(view: View, floatValue: Float) {
        // Width grows from width to width+margin while leftMargin shrinks from margin to 0. For
        // example, 300 and 100 at 0.5 give 350 and 50.
        view.layoutParams = RelativeLayout.LayoutParams(
            width + (margin * floatValue).toInt(),
            noneSentinel
        ).apply {
            leftMargin = ((1f - floatValue) * margin).toInt()
            topMargin = listener.browser.statusBarHeight
        }
    }
}
