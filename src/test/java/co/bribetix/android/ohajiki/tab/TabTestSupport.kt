package co.bribetix.android.ohajiki.tab

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.browser.BrowserWebView
import co.bribetix.android.ohajiki.runLooperUntil

/** Every tab's web view, in the order of R.id.webListWrapper's children. */
fun webViews(activity: MainActivity): List<BrowserWebView> {
    val list = BrowserFragment.findFragment(activity)!!.view!!.findViewById<RelativeLayout>(R.id.webListWrapper)
    return (0 until list.childCount).map { (list.getChildAt(it) as RelativeLayout).getChildAt(0) as BrowserWebView }
}

fun tags() = TabStore.getInstance().items.map { it.tag }

/** The view holder shown for [position], scrolled into view and laid out. */
fun holderAt(rv: RecyclerView, position: Int): RecyclerView.ViewHolder {
    rv.scrollToPosition(position)
    runLooperUntil(1000) { rv.findViewHolderForAdapterPosition(position)?.itemView?.isLaidOut == true }
    return rv.findViewHolderForAdapterPosition(position)!!
}

/** A one-finger stroke through [points] (x, y in the view's coordinates), 16 ms a step. */
fun stroke(view: View, vararg points: Pair<Float, Float>, settle: Boolean = false, afterDown: () -> Unit = {}, beforeUp: () -> Unit = {}) {
    val down = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 16L * i, action, x, y, 0))
        if (i == 0) afterDown()
        if (settle) runLooperUntil(60)
    }
    beforeUp()
    val (x, y) = points.last()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 16L * points.size, MotionEvent.ACTION_UP, x, y, 0))
}
