/*
 * Text view drawn inside an oval background whose fill, outline and font come from XML attributes.
 * Styling happens only when attributes are supplied. A view built without them gets no centering
 * and no oval.
 */
package co.bribetix.android.ohajiki.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import co.bribetix.android.ohajiki.R

/**
 * The circle frame icon
 */
class CircleFontIconView(context: Context, attrs: AttributeSet? = null): TextView(context, attrs) {

    init {
        attrs?.let {
            context.theme.obtainStyledAttributes(
                attrs, R.styleable.CircleFontIconView, 0, 0).apply {
                setGravity(Gravity.CENTER)
                val shape = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.WHITE)
                }
                try {
                    getString(0)?.also {
                        // The typeface is replaced only when an asset path is given, and a missing
                        // asset makes createFromAsset throw.
                        typeface = Typeface.createFromAsset(context.assets, it)
                    }
                    shape.setColor(getColor(1, Color.WHITE))
                    shape.setStroke(getDimension(3, 4.0f).toInt(), getColor(2, Color.RED))
                } finally {
                    // The typed array is recycled even when a read throws, and it is not used
                    // again afterward.
                    recycle()
                }
                background = shape
            }
        }
    }
}
