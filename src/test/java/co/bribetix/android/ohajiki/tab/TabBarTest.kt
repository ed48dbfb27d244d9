/*
 * Checks three gestures of the tab bar against the four tabs that startApp() sets up. A tap makes
 * a tab current and loads its page. A downward stroke on the current tab closes it, removing it
 * from memory, from storage and from the browser, so the tab in front becomes current. A long
 * press opens the tab list dialog.
 */
package co.bribetix.android.ohajiki.tab

import android.graphics.Bitmap
import android.graphics.Canvas
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.edittab.EditTabDialog
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The tab bar. */
@RunWith(OhajikiTestRunner::class)
class TabBarTest {
    @Test
    fun tapMakesTheTabCurrent() {
        val activity = startApp()
        // The second stored tab is picked so that the tap changes which tab is current.
        val bing = TabStore.getInstance().items[1]
        val rv = TabFragment.findFragment(activity)!!.getRecyclerView()

        holderAt(rv, 1).itemView.performClick()
        runLooperUntil(300)

        val current = BrowserFragment.findFragment(activity)!!.currentWebView!!
        assertEquals(bing.tag, current.tag)
        assertEquals("http://www.bing.com/", shadowOf(current).lastLoadedUrl)
    }

    @Test
    fun swipeDownClosesTheTabAndTheOneInFrontBecomesCurrent() {
        val activity = startApp()
        val (google, bing) = TabStore.getInstance().items
        val browser = BrowserFragment.findFragment(activity)!!
        val rv = TabFragment.findFragment(activity)!!.getRecyclerView()
        // The second tab is made current first, so the stroke closes the current tab and the test
        // can see which tab takes over.
        holderAt(rv, 1).itemView.performClick()
        runLooperUntil(300)
        assertEquals(bing.tag, browser.currentWebView!!.tag)
        val item = holderAt(rv, 1).itemView
        // The stroke starts at the row's horizontal centre, 5 px below its top, and moves down 20
        // px, then 200 px, then 400 px.
        val x = item.left + item.width / 2f
        val y = item.top + 5f

        stroke(rv, x to y, x to y + 20f, x to y + 200f, x to y + 400f, settle = true, beforeUp = {
            // The next frame draws the tab following the finger down and fading as it goes.
            rv.draw(Canvas(Bitmap.createBitmap(rv.width, rv.height, Bitmap.Config.ARGB_8888)))
            assertTrue(item.translationY > 0f)
            assertTrue(item.alpha < 1f)
        })
        // The test waits for the closed tab's tag to leave the tab list before checking anything.
        runLooperUntil(2000) { bing.tag !in tags() }

        // Four tabs minus the closed one leaves three.
        assertEquals(3, TabStore.getInstance().items.size)
        // A fresh TabStore reads what was stored, so this checks that the removal was written, not
        // only made in memory.
        assertFalse(bing.tag in TabStore(activity.applicationContext).items.map { it.tag })
        assertNull(browser.findTabByTag(bing.tag))
        // Google's page, left in front, is the current tab.
        assertEquals(google.tag, browser.currentWebView!!.tag)
    }

    @Test
    fun longPressOpensTheTabList() {
        val activity = startApp()
        val rv = TabFragment.findFragment(activity)!!.getRecyclerView()

        // performLongClick returns true only when a listener handled the long press.
        assertTrue(holderAt(rv, 2).itemView.performLongClick())
        runLooperUntil(300)

        val dialog = activity.supportFragmentManager.findFragmentByTag(EditTabDialog::class.java.name)
        assertTrue(dialog is EditTabDialog && dialog.dialog.isShowing)
    }
}
