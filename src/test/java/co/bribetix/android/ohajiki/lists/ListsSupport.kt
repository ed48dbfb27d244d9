package co.bribetix.android.ohajiki.lists

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment
import co.bribetix.android.ohajiki.database.LinkItemDatabase
import co.bribetix.android.ohajiki.runLooperUntil
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps for the tests of the list screens (search, quick-search engines, history, bookmarks). */
object ListsSupport {

    /** Until the eleven engines are stored with their encoded icons (a late icon write keeps its order). */
    fun awaitSeededEngines() = runLooperUntil(8000) { LinkItemDatabase.getInstance().items.let { it.size >= 11 && it.all { item -> item.pngBytes != null } } }

    fun action(activity: MainActivity, type: ActionType) {
        CircleButtonsFragment.findFragment(activity)!!.actionCallbacks[type]!!.invoke()
        runLooperUntil(500)
    }

    fun current(activity: FragmentActivity) = BrowserFragment.findFragment(activity)!!.currentWebView!!

    fun loadedUrl(activity: FragmentActivity): String? = shadowOf(current(activity)).lastLoadedUrl

    /** The view holder at [position], scrolled into view first. */
    fun holder(rv: RecyclerView, position: Int): RecyclerView.ViewHolder {
        rv.scrollToPosition(position)
        runLooperUntil(2000) { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!
    }

    fun rowText(rv: RecyclerView, position: Int, id: Int) =
            holder(rv, position).itemView.findViewById<TextView>(id).text.toString()

    /** The callback of the first ItemTouchHelper on [rv], the one a finger's gesture reaches. */
    private fun touchCallback(rv: RecyclerView): ItemTouchHelper.Callback {
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }

    /** Plays ItemTouchHelper's part in a finished swipe of the row at [position]. */
    fun swipe(rv: RecyclerView, position: Int) {
        val vh = holder(rv, position)
        val callback = touchCallback(rv)
        assertTrue("swipe allowed", callback.isItemViewSwipeEnabled && (callback.getMovementFlags(rv, vh) shr 8) and 0xff != 0)
        callback.onSwiped(vh, ItemTouchHelper.START)
        runLooperUntil(300)
    }

    /** Plays ItemTouchHelper's part in dragging the row at [from] onto the row at [to] and dropping it. */
    fun drag(rv: RecyclerView, from: Int, to: Int) {
        val callback = touchCallback(rv)
        val vh = holder(rv, from)
        val target = holder(rv, to)
        assertTrue("both rows on screen", vh.adapterPosition == from && target.adapterPosition == to)
        assertTrue("drag allowed", (callback.getMovementFlags(rv, vh) shr 16) and 0xff != 0)
        callback.onSelectedChanged(vh, ItemTouchHelper.ACTION_STATE_DRAG)
        callback.onMove(rv, vh, target)
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
        callback.clearView(rv, vh)
        runLooperUntil(300)
    }

    /** A finger's quick tap on [view]. */
    fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5f, 5f, 0))
        runLooperUntil(300)
    }

    fun dialog(activity: FragmentActivity, tag: String): android.app.Dialog {
        runLooperUntil(2000) { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as android.support.v4.app.DialogFragment).dialog
    }

    /** Answers the latest confirmation (a support or a framework AlertDialog). */
    fun confirm(ok: Boolean) {
        val which = if (ok) BUTTON_POSITIVE else BUTTON_NEGATIVE
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.support.v7.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
            else -> throw AssertionError("no confirmation shown")
        }
        runLooperUntil(300)
    }
}
