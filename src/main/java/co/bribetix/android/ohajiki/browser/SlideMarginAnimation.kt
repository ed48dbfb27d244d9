package co.bribetix.android.ohajiki.browser

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout

internal class SlideMarginAnimation(
    private val layout: RelativeLayout,
    private val margin: Int,
    private val listener: TabSwipeListener,
    private val goLeft: Boolean,
    private val goRight: Boolean,
    private val fullWidth: Int
) : (Any, Any) -> Unit {

    override fun invoke(o1: Any, o2: Any) {
        // o2 must be a Number, otherwise the cast throws ClassCastException.
        val floatValue = (o2 as Number).toFloat()
        layout.layoutParams = RelativeLayout.LayoutParams(
            fullWidth,
            MATCH_PARENT
        ).apply {
            // A right swipe moves leftMargin from margin to fullWidth, a left swipe from margin
            // to -fullWidth. For example, margin 100, fullWidth 1000, value 0.5 gives 550 or -450.
            leftMargin = if (goRight) (floatValue * (fullWidth - margin)).toInt() + margin else {
                margin - (floatValue * (fullWidth - -margin)).toInt()
            }
            rightMargin = -leftMargin
        }
    }
}
