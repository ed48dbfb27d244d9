/*
 * Tests history recording and the HISTORY screen. visit loads a URL in the current tab and then
 * reports the load through the oWebClient bridge's onPageLoaded with a tab tag, which defaults to
 * the current tab's. open runs the HISTORY action and waits until the screen has rows. The tests
 * check row text, the number of tabs, and HistoryDatabase's shared instance.
 */
package co.bribetix.android.ohajiki.history

import android.support.v7.widget.RecyclerView
import android.view.View
import co.bribetix.android.ohajiki.*
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.lists.ListsSupport
import co.bribetix.android.ohajiki.lists.ListsSupport.current
import co.bribetix.android.ohajiki.lists.ListsSupport.rowText
import co.bribetix.android.ohajiki.tab.TabStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Pages recorded as they load, and the history screen. */
@RunWith(OhajikiTestRunner::class)
class HistoryFragmentTest {

    /** The page loads in the current tab and its script reports the load through the oWebClient bridge. */
    private fun visit(activity: MainActivity, url: String, tag: String? = current(activity).tag) {
        // The current tab is read once, before the load, and the same WebView gets the bridge
        // call.
        val webView = current(activity)
        webView.loadUrl(url)
        (shadowOf(webView).getJavascriptInterface("oWebClient") as BrowserFragment.PageScriptBridge).onPageLoaded(tag, url)
        // Lets the recording run before the next visit or check.
        runLooperUntil(200)
    }

    /**
     * Whatever fragment sits in the history container; null once the screen has been removed.
     */
    private fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragmentHistoryContainer)

    private fun open(activity: MainActivity): RecyclerView {
        ListsSupport.action(activity, ActionType.HISTORY)
        val rv = screen(activity)!!.view!!.findViewById<RecyclerView>(R.id.rv)
        // Waits up to two seconds until the adapter reports rows.
        runLooperUntil(2000) { rv.adapter!!.itemCount > 0 }
        return rv
    }

    /**
     * Reads the URL column of every row, in list order.
     */
    private fun urls(rv: RecyclerView) = (0 until rv.adapter!!.itemCount).map { rowText(rv, it, R.id.urlView) }

    @Test
    fun recordedPagesShowNewestFirstAndATapOpensOneInANewTab() {
        val activity = startApp()
        visit(activity, "https://first.example/")
        visit(activity, "https://second.example/")

        val rv = open(activity)
        assertEquals(listOf("https://second.example/", "https://first.example/"), urls(rv))
        // No title is reported, and the title column holds the URL.
        assertEquals("https://first.example/", rowText(rv, 1, R.id.titleView))
        // A four-digit year, then two-digit month, day, hour and minute.
        assertTrue(rowText(rv, 1, R.id.dateView).matches(Regex("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")))

        ListsSupport.holder(rv, 1).itemView.performClick()
        runLooperUntil(500)
        // The four starting tabs plus the new one opened by the tap make five.
        assertEquals(5, TabStore.getInstance().items.size)
        assertEquals("https://first.example/", ListsSupport.loadedUrl(activity))
        // Opening a page also removes the history screen.
        assertNull(screen(activity))
    }

    @Test
    fun aDeletedRowStaysGoneAndDeleteAllEmptiesTheListAfterAsking() {
        val activity = startApp()
        listOf("https://a.example/", "https://b.example/", "https://c.example/").forEach { visit(activity, it) }

        // Newest first the rows are c, b, a, so row 1 is b.
        ListsSupport.swipe(open(activity), 1)
        // Removing the screen means the next open builds it anew from stored rows.
        activity.supportFragmentManager.beginTransaction().remove(screen(activity)!!).commit()
        runLooperUntil(300)
        val rv = open(activity)
        assertEquals(listOf("https://c.example/", "https://a.example/"), urls(rv))

        val deleteAll = screen(activity)!!.view!!.findViewById<View>(R.id.buttonDelete)
        deleteAll.performClick()
        ListsSupport.confirm(ok = false)
        // Cancelling keeps both rows.
        assertEquals(2, rv.adapter!!.itemCount)
        deleteAll.performClick()
        ListsSupport.confirm(ok = true)
        assertEquals(0, rv.adapter!!.itemCount)
        // The stored rows are gone too, not only the list's rows.
        assertEquals(0, HistoryDatabase.getInstance().all.size)
    }

    @Test
    fun theSamePageWithinTenMinutesIsReplacedAndAnUnknownTabRecordsNothing() {
        val activity = startApp()
        val page = "https://same.example/"
        // Eleven minutes old, outside the ten-minute window, so the next visit can't replace it.
        val old = HistoryItem(title = page, url = page, date = Date(System.currentTimeMillis() - 11 * 60 * 1000L))
        HistoryDatabase.getInstance().database.insert(HistoryContract.tableName, null, HistoryDatabase.toContentValues(old))

        visit(activity, page)
        // The second visit falls within ten minutes of the first, so it replaces that row instead
        // of adding one.
        visit(activity, page)
        // A tag that names no tab records nothing.
        visit(activity, "https://other.example/", tag = "no-such-tab")

        val rows = HistoryDatabase.getInstance().all
        assertEquals(listOf(page, page), rows.map { it.url })
        // Only one row is under a minute old: the visit that replaced the first.
        assertEquals(1, rows.count { System.currentTimeMillis() - it.date.time < 60 * 1000L })
    }
}
