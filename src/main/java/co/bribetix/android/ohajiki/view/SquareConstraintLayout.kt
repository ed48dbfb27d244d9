/*
 * Layout whose height is measured under the same constraints as its width. For example, an exact
 * width of 300px also yields a height of exactly 300px.
 */
package co.bribetix.android.ohajiki.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet

class SquareConstraintLayout : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, i: Int) : super(context, attrs, i)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored, so any height set in the layout has no effect.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

}
