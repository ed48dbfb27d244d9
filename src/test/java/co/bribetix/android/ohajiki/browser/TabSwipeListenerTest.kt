package co.bribetix.android.ohajiki.browser

import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import co.bribetix.android.ohajiki.tab.TabStore
import co.bribetix.android.ohajiki.tab.stroke
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Gestures on the current page, through the web view's TabSwipeListener. */
@RunWith(OhajikiTestRunner::class)
class TabSwipeListenerTest {
    private lateinit var browser: BrowserFragment

    @Before
    fun setUp() {
        browser = BrowserFragment.findFragment(startApp())!!
    }

    private fun page() = browser.currentWebView!!

    /**
     * The engine's part after a touch goes down: a page that cannot move that way still reports
     * an over-scroll, which tells BrowserWebView its content is not scrolling.
     */
    private fun engineOverScrolls() {
        BrowserWebView::class.java.getDeclaredMethod("onOverScrolled", Int::class.java, Int::class.java,
                Boolean::class.java, Boolean::class.java).apply { isAccessible = true }
                .invoke(page(), 0, 0, true, false)
    }

    @Test
    fun horizontalSwipeMakesTheNeighbouringTabCurrent() {
        val (google, bing) = TabStore.getInstance().items
        assertEquals(google.tag, page().tag)

        // Right to left: past the fling speed, then dragged beyond 15% of the width.
        stroke(page(), 300f to 200f, 290f to 200f, 250f to 200f, 150f to 200f, 100f to 200f, settle = true, afterDown = ::engineOverScrolls)
        runLooperUntil(1500) { page().tag == bing.tag }
        assertEquals(bing.tag, page().tag)
        assertEquals("http://www.bing.com/", shadowOf(page()).lastLoadedUrl)
        // Bing is touched: it is now the newest tab by date.
        assertEquals(bing.tag, TabStore.getInstance().items.maxByOrNull { it.date }!!.tag)

        // Left to right from Bing leads back to Google.
        stroke(page(), 20f to 200f, 30f to 200f, 70f to 200f, 170f to 200f, 220f to 200f, settle = true, afterDown = ::engineOverScrolls)
        runLooperUntil(1500) { page().tag == google.tag }
        assertEquals(google.tag, page().tag)
    }

    @Test
    fun pullDownAtTheTopReloadsOnlyPastTheThreshold() {
        // A short pull shows the icon but does not reload.
        stroke(page(), 160f to 10f, 160f to 20f, 160f to 40f, 160f to 120f, settle = true)
        runLooperUntil(500)
        assertEquals(0, shadowOf(page()).reloadInvocations)

        stroke(page(), 160f to 10f, 160f to 20f, 160f to 40f, 160f to 330f, settle = true)
        runLooperUntil(500)
        assertEquals(1, shadowOf(page()).reloadInvocations)
    }

    @Test
    fun fastFlingHidesThenShowsTheTabBarAndButtons() {
        val bar = browser.tabsFragment!!.view!!
        val buttons = browser.toolbarFragment!!.view!!

        stroke(page(), 160f to 400f, 160f to 380f, 160f to 300f, 160f to 200f, settle = true)
        runLooperUntil(500)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(View.GONE, buttons.visibility)

        stroke(page(), 160f to 100f, 160f to 120f, 160f to 200f, 160f to 300f, settle = true)
        runLooperUntil(500)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(View.VISIBLE, buttons.visibility)
        assertEquals(1f, bar.alpha)
        assertEquals(1f, buttons.alpha)
    }

    @Test
    fun tapOnALinkShowsTheRippleAndATapElsewhereDoesNot() {
        val ripples = browser.activity!!.findViewById<RelativeLayout>(R.id.fragmentContainer3)
        stroke(page(), 100f to 100f)
        assertEquals(0, ripples.childCount)

        shadowOf(page()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/"))
        stroke(page(), 100f to 100f)
        assertEquals(1, ripples.childCount)
    }
}
