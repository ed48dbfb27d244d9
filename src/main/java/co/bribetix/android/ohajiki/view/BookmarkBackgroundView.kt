/*
 * Container that draws a filled, indented background. The left padding and the drawn shape both
 * start at level × 15 dip, so the children and the fill shift right together as the level rises.
 */
package co.bribetix.android.ohajiki.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.generateUuid

class BookmarkBackgroundView(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    companion object {
        private val tag = String.generateUuid()
        /**
         * The paint and path live in the companion, so all instances share them and each onDraw
         * resets them before use.
         */
        private val paint = { Paint().apply { style = Paint.Style.FILL } }()
        private val path = Path()
        private val levelWidth = dipToPx(15)
    }

    init {
        // ViewGroups skip onDraw by default. Without this call, the background would never be
        // drawn.
        setWillNotDraw(false)
    }
    /**
     * Setting level or color does not invalidate the view. Callers must trigger a relayout or
     * redraw themselves.
     */
    public var level = 0
    public var color : Int? = null

    override fun getPaddingLeft(): Int = level * levelWidth

    override fun onDraw(canvas: Canvas?) {
        paint.color = color ?: Color.CYAN
        // At level 2, left is 30 dip in pixels. The right edge and the bottom come from the
        // measured size.
        val (left, right, top, bottom) = listOf((level * levelWidth).toFloat(), measuredWidth.toFloat(), 0f, measuredHeight.toFloat())
        path.reset()
        // The path starts 5px below the top on the left but reaches the real top on the right, so
        // the top edge of the filled shape slopes.
        path.moveTo(left, 5f)
        path.lineTo(left, bottom)
        path.lineTo(right, bottom)
        path.lineTo(right, top)
        path.close()
        canvas?.drawPath(path, paint)

    }

}
