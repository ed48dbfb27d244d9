/*
 * A round button positioned in a RelativeLayout parent purely through its layout margins. center
 * converts between those margins and a midpoint, using half of diameter. A full-size ImageView
 * draws the circle background, and a TextView on top shows the label. Touch down and move events
 * are passed on in raw screen coordinates to a replaceable TouchEventHandler, unless
 * gestureEnabled is false.
 */
package co.bribetix.android.ohajiki.circle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.generateUuid

class CircleButtonView(context: Context) : RelativeLayout(context) {
    private val stateKey = String.generateUuid()

    init {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    var tag = -1
    var action: ActionType = ActionType.NONE
    var text: String
        get() = textView.text as String
        set(value) {
            textView.text = value
        }

    var gestureEnabled = true
    var node = false
    var center: Point
        get() {
            // This cast needs RelativeLayout.LayoutParams, which the init block sets up through
            // the center setter. Example: with leftMargin 100, topMargin 40 and diameter 60, the
            // center is (130, 70).
            val lp = layoutParams as RelativeLayout.LayoutParams
            return Point(
                    lp.leftMargin + diameter / 2,
                    lp.topMargin + diameter / 2
            )
        }
        set(p) {
            // The setter creates fresh diameter-by-diameter params every time, so any other rules
            // on the old params are dropped. Example: center (130, 70) with diameter 60 gives
            // margins of 100 and 40.
            layoutParams = RelativeLayout.LayoutParams(diameter, diameter).also { lp ->
                lp.leftMargin = p.x - diameter / 2
                lp.topMargin = p.y - diameter / 2
            }
        }
    var centerRaw: Point = Point(0, 0)
        get() = IntArray(2).let {
            getLocationOnScreen(it)
            Point(
                    it[0] + diameter / 2,
                    it[1] + diameter / 2
            )
        }
        set(value) { field = value }
    /**
     * The initializer does not run the setter. Later changes keep the midpoint fixed. Example:
     * center (130, 70) with the diameter going from 60 to 80 moves the margins from (100, 40) to
     * (90, 30).
     */
    var diameter: Int = dipToPx(60)
        set(value) {
            // Keep the button centred on the same point while resizing
            val current = center
            field = value
            center = current
        }

    /**
     * The image view is added before the text view, so it is drawn underneath the label.
     */
    val imageView = ImageView(context).also {
        addView(it)
        it.apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundResource(R.drawable.shape_circle_button)
        }
    }

    lateinit var textView : TextView

    var touchEventHandler: TouchEventHandler = TouchEventHandler()

    init {
        // This init block runs after the diameter and imageView initializers, so the center setter
        // uses the real diameter. Center (0, 0) sets both margins to -diameter/2.
        center = Point(0, 0)
        textView = TextView(context).also { text ->
            addView(text)
            text.apply {
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                gravity = Gravity.CENTER
            }
        }
    }

    /**
     * The method returns true for every action while gestures are enabled, so the view keeps
     * getting the rest of the gesture. Only ACTION_DOWN and ACTION_MOVE are passed on. Raw
     * coordinates do not shift when the view itself moves.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!gestureEnabled) {
            return false
        }
        val x = event.rawX
        val y = event.rawY
        val p = PointF(x, y)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> touchEventHandler.onTouchDown(p)
            MotionEvent.ACTION_MOVE -> touchEventHandler.onTouchMove(p)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    /**
     * The default handler does nothing. Assigning a subclass to touchEventHandler is how touches
     * get a response.
     */
    open class TouchEventHandler {
        // Touch
        open fun onTouchDown(point: PointF) {
        }
        open fun onTouchMove(point: PointF) {

        }
    }
}
