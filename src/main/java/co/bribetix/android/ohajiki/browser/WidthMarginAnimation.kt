/*
 * Slides a view's margins from margin to 0 as floatValue goes from 0 to 1. The width stays fixed
 * until 1, where it becomes MATCH_PARENT. For example, margin 200 and value 0.25 give leftMargin
 * 150 and rightMargin -150.
 */
package co.bribetix.android.ohajiki.browser

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

internal class WidthMarginAnimation(private val width: Int, private val margin: Int) :
    (View, Float) -> Unit {

    override fun invoke(vv: View, floatValue: Float) {
        val layoutParams = RelativeLayout.LayoutParams(
            if (floatValue == 1f) ViewGroup.LayoutParams.MATCH_PARENT else width,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParams.leftMargin = (margin * (1f - floatValue)).toInt().also {
            layoutParams.rightMargin = -it
        }
        vv.layoutParams = layoutParams
    }
}
