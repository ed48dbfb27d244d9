/*
 * Drives the browser's long-press menus and page downloads under Robolectric, and checks the
 * results through shadows of the web view, DownloadManager, the clipboard and toasts. Each test
 * starts the app, then either fakes a hit-test result and long-clicks the current web view
 * (longPressAndPick) or calls the web view's download listener directly. It then answers the
 * storage permission prompt with answerStorage. The image test needs a real HTTP source, so
 * serveImage starts a loopback server that is kept in server and stopped after every test.
 */
package co.bribetix.android.ohajiki.browser

import co.bribetix.android.ohajiki.answerPermission
import android.Manifest
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.webkit.CookieManager
import android.webkit.WebView
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.ItemListDialogFragment
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.fileProviderAuthority
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import co.bribetix.android.ohajiki.tab.TabStore
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress
import java.util.Base64

/** The long-press menus and downloads from pages. */
@RunWith(OhajikiTestRunner::class)
class LongPressAndDownloadTest {
    /**
     * Set by each test through startApp; reading any of the getters below before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity
    private val browser get() = BrowserFragment.findFragment(main)!!
    /**
     * Read again on each access, so after a "new tab" pick it returns the new tab's view rather
     * than the first one.
     */
    private val webView get() = browser.currentWebView!!
    /**
     * The Robolectric shadow records enqueued requests without downloading anything, so tests
     * count and inspect them.
     */
    private val downloads get() = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
    private val clipboard get() = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Stays null unless serveImage ran, and the safe call in stopServer then does nothing.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        // A delay of 0 closes the server at once, so its port is not held into the next test.
        server?.stop(0)
    }

    /** Long-press on [url] (as the engine reports it), then tap entry [position] of the menu shown. */
    private fun longPressAndPick(type: Int, url: String, position: Int) {
        // Captured once so the faked hit-test result and the long click both go to the same view,
        // even if currentWebView changes.
        val view = webView
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(type, url))
        // The listener must report the long click as handled, which here means a menu was offered
        // for this hit type.
        assertTrue(shadowOf(view).onLongClickListener.onLongClick(view))
        runLooperUntil(200)
        // The menu is found by its class-name tag; the cast fails if no menu dialog was shown.
        val menu = main.supportFragmentManager.findFragmentByTag(ItemListDialogFragment::class.java.name) as ItemListDialogFragment
        // position is the row index in the menu's list; the !! fails if that row was never laid
        // out.
        menu.dialog.findViewById<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        runLooperUntil(200)
    }

    /**
     * Tabs are matched to views by tag; the result is -1 when no stored tab carries this view's
     * tag.
     */
    private fun tabIndex(view: BrowserWebView) = TabStore.getInstance().items.indexOfFirst { it.tag == view.tag }

    /** The system's answer to the storage request the browser made. */
    private fun answerStorage(granted: Boolean) {
        answerPermission(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, granted)
    }

    /** A local server standing in for the page's image host. */
    private fun serveImage(): String {
        // Fixed PNG bytes, sent as the body of every request.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==")
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, png.size.toLong())
                // Closing the body through use completes the exchange.
                exchange.responseBody.use { it.write(png) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}/photo.png?size=2"
    }

    @Test
    fun linkMenuOpensHereInANewTabInABackgroundTabOrCopies() {
        // Enabled before startApp; the test then expects entry 0 open here, 1 new tab, 2
        // background tab and 3 copy.
        AppSettings.setBoolean(AppSettings.KEY_LONGPRESS_LINK_MENU, true)
        main = startApp()
        val first = webView
        val count = TabStore.getInstance().items.size

        longPressAndPick(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/here", 0)
        assertEquals("https://example.com/here", shadowOf(first).lastLoadedUrl)
        assertEquals(count, TabStore.getInstance().items.size)

        // New tab: right after the current one, and shown.
        longPressAndPick(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/new", 1)
        val second = webView
        assertNotSame(first, second)
        assertEquals("https://example.com/new", shadowOf(second).lastLoadedUrl)
        assertEquals(tabIndex(first) + 1, tabIndex(second))

        // Background tab: right after the current one, which stays shown.
        longPressAndPick(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/background", 2)
        assertSame(second, webView)
        val background = TabStore.getInstance().items[tabIndex(second) + 1]
        assertEquals("https://example.com/background", background.url)
        assertEquals("https://example.com/background", shadowOf(browser.findTabByTag(background.tag)!!).lastLoadedUrl)
        // Only the new-tab and background picks add tabs; "here" and copy add none.
        assertEquals(count + 2, TabStore.getInstance().items.size)

        longPressAndPick(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/copy", 3)
        assertEquals("https://example.com/copy", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(main.getString(R.string.toast_copy_url), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imageMenuSharesDownloadsAfterAskingAndCopies() {
        main = startApp()
        // Started before the long-press because the URL carries the port the server was given.
        val image = serveImage()

        // Share: the image is fetched and offered as a content:// stream.
        longPressAndPick(WebView.HitTestResult.IMAGE_TYPE, image, 0)
        // Sharing fetches the image over the network, so the looper runs for up to 5000 ms until
        // an activity start is recorded.
        runLooperUntil(5000) { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, and the stream URI sits inside that inner intent.
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(fileProviderAuthority, stream.authority)
        assertTrue(stream.lastPathSegment!!.endsWith(".png"))

        // Download: nothing before the storage permission, then into Pictures/Ohajiki.
        longPressAndPick(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, 1)
        // The request is held back until the storage permission is answered.
        assertEquals(0, downloads.requestCount)
        answerStorage(true)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(image), request.uri)
        assertTrue(request.destination.path!!.contains("/Pictures/Ohajiki/"))
        assertTrue(request.destination.path!!.endsWith(".png"))

        longPressAndPick(WebView.HitTestResult.IMAGE_TYPE, image, 2)
        assertEquals(image, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun pageDownloadAsksForStorageThenEnqueuesWithCookieAndUserAgent() {
        main = startApp()
        val url = "https://example.com/files/report.pdf"
        CookieManager.getInstance().setCookie(url, "session=abc")
        // Arguments are url, user agent, content disposition, MIME type and content length.
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent/1.0", "attachment; filename=\"report.pdf\"", "application/pdf", 10L)
        runLooperUntil(100)
        assertEquals(0, downloads.requestCount)
        answerStorage(true)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("application/pdf", request.mimeType)
        assertEquals("report.pdf", request.title)
        // The title and file name come out as report.pdf, saved under the standard Downloads
        // directory.
        assertTrue(request.destination.path!!.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"))
        // Headers are stored as name/value pairs; the lookup keys below use the exact case the
        // request carries.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("session=abc", headers["cookie"])
        assertEquals("TestAgent/1.0", headers["User-Agent"])
    }

    @Test
    fun deniedStoragePermissionDownloadsNothing() {
        main = startApp()
        // A null content disposition is passed here.
        shadowOf(webView).downloadListener.onDownloadStart("https://example.com/a.zip", "UA", null, "application/zip", 1L)
        answerStorage(false)
        assertEquals(0, downloads.requestCount)
    }
}
