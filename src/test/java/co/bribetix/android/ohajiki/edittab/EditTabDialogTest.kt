/*
 * Tests the tab list that the TAB action opens as an EditTabDialog, on a MainActivity that starts
 * with four tabs. Each test opens the list by calling the action callback, acts on rows through
 * holderAt and stroke, and then checks the result in up to three places: the shared TabStore
 * instance, a new TabStore read from storage (storedTags), and the tab bar once the list is closed
 * (closeListAndReadBar) or the remaining WebViews. Because the dialog is looked up by its tag, a
 * null from dialog() means the list is closed, and several waits rely on that.
 */
package co.bribetix.android.ohajiki.edittab

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import co.bribetix.android.ohajiki.tab.TabFragment
import co.bribetix.android.ohajiki.tab.TabStore
import co.bribetix.android.ohajiki.tab.holderAt
import co.bribetix.android.ohajiki.tab.stroke
import co.bribetix.android.ohajiki.tab.tags
import co.bribetix.android.ohajiki.tab.webViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The tab list opened by the TAB action. */
@RunWith(OhajikiTestRunner::class)
class EditTabDialogTest {
    /**
     * A new app is started for each test in setUp, so the tab changes of one test don't reach the
     * next.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = startApp()
    }

    /** Runs the TAB action and returns the list's RecyclerView. */
    private fun openTabList(): RecyclerView {
        // Calls the callback registered for TAB directly instead of touching the circle button;
        // the !! fails the test if the fragment or the callback is missing.
        CircleButtonsFragment.findFragment(activity)!!.actionCallbacks[ActionType.TAB]!!.invoke()
        runLooperUntil(500) { dialog() != null }
        // The RecyclerView is looked up through the fragment's Dialog window.
        return dialog()!!.dialog.findViewById(R.id.rv)
    }

    /**
     * The dialog is shown under its class name as tag; the cast to a nullable type turns "not
     * shown" into null.
     */
    private fun dialog() = activity.supportFragmentManager
            .findFragmentByTag(EditTabDialog::class.java.name) as EditTabDialog?

    private fun storedTags() = TabStore(activity.applicationContext).items.map { it.tag }

    /** Closes the list and returns the tags the tab bar then shows. */
    private fun closeListAndReadBar(): List<String> {
        dialog()!!.dismiss()
        runLooperUntil(500) { dialog() == null }
        // The bar is read only after the dialog has gone, so it reflects whatever changes were
        // made in the list.
        val bar = TabFragment.findFragment(activity)!!.getRecyclerView()
        return (0 until bar.adapter!!.itemCount).map { (holderAt(bar, it) as TabFragment.TabAdapter.TabViewHolder).tab.tag }
    }

    @Test
    fun pickSelectsTheTab() {
        // Index 2 is the DuckDuckGo tab, as the URL checked below confirms.
        val duck = TabStore.getInstance().items[2]
        val rv = openTabList()

        holderAt(rv, 2).itemView.performClick()
        runLooperUntil(500) { dialog() == null }

        // The picked tab must now be the browser's current WebView, identified by its tag.
        val current = BrowserFragment.findFragment(activity)!!.currentWebView!!
        assertEquals(duck.tag, current.tag)
        assertEquals("https://duckduckgo.com/", shadowOf(current).lastLoadedUrl)
        // Picking a tab opens no new one, so the count stays at four.
        assertEquals(4, TabStore.getInstance().items.size)

        // The picked tab is touched, so the list highlights it when it opens again.
        val row = holderAt(openTabList(), 2).itemView
        // The dark current-tab colour marks this row as the current one.
        assertEquals(ContextCompat.getColor(activity, R.color.edit_tab_current_background_dark), (row.background as ColorDrawable).color)
    }

    @Test
    fun deleteButtonAndSwipeEachDeleteOneTab() {
        // The first two tabs are captured before any delete, because the positions shift
        // afterwards.
        val (google, bing) = TabStore.getInstance().items
        val rv = openTabList()

        // The view is held so that the second tap hits the same row after it has been removed.
        val deleteGoogle = holderAt(rv, 0).itemView.findViewById<TextView>(R.id.deleteView)
        deleteGoogle.performClick()
        // A second tap while the row goes away, its position now -1, deletes nothing more.
        deleteGoogle.performClick()
        runLooperUntil(300)
        // Four minus one: the double tap removed only a single tab.
        assertEquals(3, TabStore.getInstance().items.size)
        // Google was the current tab: the newest one left is highlighted in its place.
        val newest = TabStore.getInstance().items.sortedBy { it.date }.last()
        // Finds the row by the tab's index in the store, which assumes the list shows tabs in
        // store order.
        val newestRow = holderAt(rv, TabStore.getInstance().items.indexOf(newest)).itemView
        assertEquals(ContextCompat.getColor(activity, R.color.edit_tab_current_background_dark), (newestRow.background as ColorDrawable).color)
        assertFalse(google.tag in storedTags())
        assertTrue(webViews(activity).none { it.tag == google.tag })

        val row = holderAt(rv, 0).itemView
        // The vertical centre of row 0, which is now Bing after Google's removal.
        val y = row.top + row.height / 2f
        // A left-to-right stroke at one height ending at the list's right edge; settle lets the
        // swipe animation finish.
        stroke(rv, 10f to y, 40f to y, rv.width * 0.6f to y, rv.width - 1f to y, settle = true)
        // Waits up to two seconds for Bing's tag to leave the tab tags.
        runLooperUntil(2000) { bing.tag !in tags() }
        assertEquals(2, TabStore.getInstance().items.size)
        assertFalse(bing.tag in storedTags())
        // The bar must show the same order as the list after both deletes.
        assertEquals(tags(), closeListAndReadBar())
    }

    @Test
    fun dragReordersAndPersists() {
        // Destructuring needs at least four tabs and fails the test otherwise.
        val (google, bing, duck, privacy) = TabStore.getInstance().items
        val rv = openTabList()
        val row = holderAt(rv, 0).itemView
        val handle = row.findViewById<TextView>(R.id.handleView)
        // The stroke starts on the row's handle view.
        val x = handle.left + handle.width / 2f
        val y = row.top + row.height / 2f
        // A quarter of a row height per step; eleven points give ten steps, 2.5 row heights down.
        val step = row.height / 4f

        // Dragging Google 2.5 rows down drops it after Bing and DuckDuckGo.
        stroke(rv, *Array(11) { x to y + it * step }, settle = true)
        runLooperUntil(1000)

        val expected = listOf(bing.tag, duck.tag, google.tag, privacy.tag)
        assertEquals(expected, tags())
        assertEquals(expected, storedTags())
        assertEquals(expected, closeListAndReadBar())
    }

    @Test
    fun deleteAllOnlyAfterAsking() {
        openTabList()
        // The button belongs to the dialog's own layout, so it is looked up through its Dialog.
        val deleteAll = dialog()!!.dialog.findViewById<Button>(R.id.buttonDeleteAll)

        deleteAll.performClick()
        runLooperUntil(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runLooperUntil(300)
        // Cancelling the confirmation leaves all four tabs.
        assertEquals(4, TabStore.getInstance().items.size)

        deleteAll.performClick()
        runLooperUntil(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming also closes the list, which is the condition this loop waits for.
        runLooperUntil(500) { dialog() == null }

        assertTrue(TabStore.getInstance().items.isEmpty())
        // A new TabStore read from storage is empty as well, so the delete reached storage.
        assertTrue(storedTags().isEmpty())
        assertTrue(webViews(activity).isEmpty())
        assertNull(dialog())
    }
}
