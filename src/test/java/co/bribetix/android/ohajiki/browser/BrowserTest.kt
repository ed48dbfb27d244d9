/*
 * Exercises the browser screen end to end under Robolectric. Each test starts MainActivity, mostly
 * through startApp, and drives it with intents, circle-button actions and calls on the shadowed
 * web view's clients. It then checks what the web view was asked to load or evaluate, the tab
 * store, dialogs and toasts. A fresh start holds four seeded tabs with Google shown, so counts of
 * five or six mean one or two new tabs. Runs of the main looper after a step let posted work and
 * fragment changes finish before the checks.
 */
package co.bribetix.android.ohajiki.browser

import android.app.SearchManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment
import co.bribetix.android.ohajiki.installId
import co.bribetix.android.ohajiki.navigation.ImagePathScripts
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import co.bribetix.android.ohajiki.tab.Tab
import co.bribetix.android.ohajiki.tab.TabFragment
import co.bribetix.android.ohajiki.tab.TabDateComparator
import co.bribetix.android.ohajiki.tab.TabStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(OhajikiTestRunner::class)
class BrowserTest {

    /**
     * Both throw when the browser fragment or its current web view is missing.
     */
    private fun browser(activity: MainActivity) = BrowserFragment.findFragment(activity)!!
    private fun current(activity: MainActivity) = browser(activity).currentWebView!!
    /**
     * Calls the callback the circle buttons fragment registered for this action and returns its
     * value, such as the true that GO_BACK gives.
     */
    private fun action(activity: MainActivity, type: ActionType) =
            CircleButtonsFragment.findFragment(activity)!!.actionCallbacks[type]!!.invoke()

    /**
     * The extension sends the URL with its open mode as an intent, and half a second of looper
     * lets the activity act on it.
     */
    private fun open(activity: MainActivity, url: String, mode: OpenMode) {
        activity.sendOpenUrlIntent(url, mode)
        runLooperUntil(500)
    }

    @Test
    fun startShowsTheBrowserWithItsTabsAndKeepsTheInstallIdEncrypted() {
        val activity = startApp()
        assertNotNull(TabFragment.findFragment(activity))
        assertNotNull(CircleButtonsFragment.findFragment(activity))
        // The newest of the seeded tabs is shown.
        val tabs = TabStore.getInstance().items
        assertEquals(4, tabs.size)
        assertEquals("https://www.google.com", shadowOf(current(activity)).lastLoadedUrl)
        // and stays the newest for the next start.
        assertEquals("https://www.google.com", TabStore(activity).items.sortedWith(TabDateComparator()).last().url)
        // The install id is 64 hex digits, stored only in its encrypted form.
        assertTrue(installId.matches(Regex("[0-9A-F]{64}")))
        // The stored form is read back raw; it must be present and differ from the plain id.
        val stored = AppSettings.getString(AppSettings.uuidKey, "")
        assertTrue(stored.isNotEmpty() && stored != installId)
    }

    @Test
    fun viewIntentsOpenNewTabsColdAndRunning() {
        // A VIEW intent at cold start adds a tab to the four seeded ones, and one delivered to the
        // running activity through newIntent adds another: 5, then 6.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        runLooperUntil(1500)
        assertEquals("https://example.com/", shadowOf(current(controller.get())).lastLoadedUrl)
        assertEquals(5, TabStore.getInstance().items.size)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")))
        runLooperUntil(500)
        assertEquals("https://example.org/", shadowOf(current(controller.get())).lastLoadedUrl)
        assertEquals(6, TabStore.getInstance().items.size)
    }

    @Test
    fun searchQueryAtColdStartAndWhileRunningOpensTheDefaultEngine() {
        // The query goes to the default engine's search URL with num=50 added. The second query,
        // sent while running, also gets its own tab: 4 + 1 + 1 = 6.
        val intent = Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kotlin")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        runLooperUntil(1500)
        assertEquals("https://www.google.com/search?q=kotlin&num=50", shadowOf(current(controller.get())).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "maven"))
        runLooperUntil(500)
        assertEquals("https://www.google.com/search?q=maven&num=50", shadowOf(current(controller.get())).lastLoadedUrl)
        assertEquals(6, TabStore.getInstance().items.size)
    }

    @Test
    fun browsingLoadsGoesBackAndForwardReloadsAndReportsProgressAndIcon() {
        val activity = startApp()
        val webView = current(activity)
        // OPEN_IN_CURRENT_TAB keeps the same web view object, so its lastLoadedUrl is what
        // changes.
        open(activity, "https://example.com/a", OpenMode.OPEN_IN_CURRENT_TAB)
        assertEquals("https://example.com/a", shadowOf(webView).lastLoadedUrl)

        // Two pushed entries give the shadow a history to move through; each action returns true
        // and calls the web view exactly once.
        shadowOf(webView).pushEntryToHistory("https://example.com/1")
        shadowOf(webView).pushEntryToHistory("https://example.com/2")
        assertEquals(true, action(activity, ActionType.GO_BACK))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(true, action(activity, ActionType.GO_FORWARD))
        assertEquals(1, shadowOf(webView).goForwardInvocations)
        action(activity, ActionType.RELOAD)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The bar shows as a page starts; after the finish the check waits up to two seconds for
        // it to be gone.
        val bar = browser(activity).view!!.findViewById<ProgressBar>(R.id.progressBar)
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://example.com/a", null)
        assertEquals(View.VISIBLE, bar.visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/a")
        runLooperUntil(2000) { bar.visibility == View.GONE }
        assertEquals(View.GONE, bar.visibility)

        // A received icon is saved through Tab.TabIconCache under the web view's tag, the same tag
        // the tab store uses for that tab.
        val icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        shadowOf(webView).webChromeClient.onReceivedIcon(webView, icon)
        assertNotNull(Tab.TabIconCache.loadIcon(activity, webView.tag))
    }

    @Test
    fun offlineLoadShowsTheDialogInsteadOfLoading() {
        val activity = startApp()
        val webView = current(activity)
        // With no active network the load does not start: the web view keeps the Google URL and a
        // dialog shows the no-connection text.
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        open(activity, "https://example.com/offline", OpenMode.OPEN_IN_CURRENT_TAB)
        assertEquals("https://www.google.com", shadowOf(webView).lastLoadedUrl)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(activity.getString(R.string.no_internet_connection), message.text.toString())
    }

    @Test
    fun openModesPlaceTheNewTabAndKeepOrChangeTheCurrentOne() {
        val activity = startApp()
        val first = current(activity)
        // This mode keeps the current web view and inserts the new tab directly after the current
        // one in the store's list.
        open(activity, "https://example.com/background", OpenMode.OPEN_IN_NEW_TAB_WITH_KEEP_CURRENT_AT_NEXT)
        assertEquals(first, current(activity))
        val items = TabStore.getInstance().items
        val at = items.indexOfFirst { it.tag == first.tag }
        assertEquals("https://example.com/background", items[at + 1].url)

        // AT_NEXT switches to the new tab, and BOOKMARKLET runs in the current one without adding
        // a tab, so the two new tabs bring the count to six.
        open(activity, "https://example.com/next", OpenMode.OPEN_IN_NEW_TAB_AT_NEXT)
        assertEquals("https://example.com/next", shadowOf(current(activity)).lastLoadedUrl)
        open(activity, "javascript:void(0)", OpenMode.BOOKMARKLET)
        assertEquals("javascript:void(0)", shadowOf(current(activity)).lastLoadedUrl)
        assertEquals(6, TabStore.getInstance().items.size)
    }

    @Test
    fun inPageSearchSendsTheQueryReportsNotFoundAndBackClosesIt() {
        val activity = startApp()
        val webView = current(activity)
        action(activity, ActionType.IN_PAGE_SEARCH)
        assertTrue(BrowserFragment.isSearchVisible)
        val searchView = browser(activity).view!!.findViewById<SearchView>(R.id.pageSearchView)
        // Typing without submitting evaluates the script wrapText builds for the query.
        searchView.setQuery("needle", false)
        assertEquals(ImagePathScripts.wrapText("needle"), shadowOf(webView).lastEvaluatedJavascript)

        searchView.setQuery("needle", true)
        // The same query skips the highlight script and runs the find script at once.
        assertEquals(ImagePathScripts.fallbackScript, shadowOf(webView).lastEvaluatedJavascript)
        // Answering the find script with "null" counts as no match and shows the not-found toast.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(activity.getString(R.string.target_not_found), ShadowToast.getTextOfLatestToast())

        // The previous-match button evaluates headerTag; Back then closes the search bar before
        // doing anything else.
        browser(activity).view!!.findViewById<Button>(R.id.buttonSearchPrev).performClick()
        assertEquals(ImagePathScripts.headerTag, shadowOf(webView).lastEvaluatedJavascript)

        activity.onBackPressed()
        assertFalse(BrowserFragment.isSearchVisible)
    }

    @Test
    fun shareOtherBrowserAndCurrentUrlActions() {
        val activity = startApp()
        // SHARE starts a chooser whose inner intent carries text ending in a space and the current
        // URL; OPEN_IN_OTHER_BROWSER wraps a VIEW intent for that URL in a chooser.
        action(activity, ActionType.SHARE)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertTrue(text!!.endsWith(" https://www.google.com"))

        action(activity, ActionType.OPEN_IN_OTHER_BROWSER)
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.google.com", view.dataString)

        // The dialog's Load button loads the typed text in the current tab. The dialog opened
        // again then holds that URL, which Copy puts on the clipboard.
        action(activity, ActionType.CURRENT_URL)
        runLooperUntil(300)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.inputUA).setText("https://example.com/typed")
        dialog.findViewById<View>(R.id.buttonLoad).performClick()
        runLooperUntil(300)
        assertEquals("https://example.com/typed", shadowOf(current(activity)).lastLoadedUrl)

        action(activity, ActionType.CURRENT_URL)
        runLooperUntil(300)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonCopy).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://example.com/typed", clip.getItemAt(0).coerceToText(activity).toString())

        // A keyboard's composing text keeps its span through the field's whitespace filter.
        val field = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.inputUA)
        val composing = UnderlineSpan()
        field.text.append(SpannableString("abc").apply { setSpan(composing, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE or Spanned.SPAN_COMPOSING) })
        assertTrue(composing in field.text.getSpans(0, field.text.length, UnderlineSpan::class.java))
        // After a rotation the framework re-creates the dialog through its empty constructor.
        assertTrue(Fragment.instantiate(activity, UrlDialogFragment::class.java.name) is UrlDialogFragment)
    }

    @Test
    fun darknessToggleAndSimpleView() {
        val activity = startApp()
        // Darkness is on at start because the setting defaults to true. The toggle turns it off,
        // saves false and updates the browser fragment's nightMode.
        assertTrue(browser(activity).nightMode)
        action(activity, ActionType.TOGGLE_DARKNESS_MODE)
        runLooperUntil(300)
        assertEquals(activity.getString(R.string.darkness_off), ShadowToast.getTextOfLatestToast())
        assertFalse(AppSettings.getBoolean(AppSettings.darknessModeKey, true))
        assertFalse(browser(activity).nightMode)
        // The tab bar takes the light colours too.
        val bar = TabFragment.findFragment(activity)!!.getRecyclerView()
        assertEquals(ContextCompat.getColor(activity, R.color.tab_bar_background), (bar.background as ColorDrawable).color)

        // With darkness now off, SIMPLE_VIEW evaluates bodyTag, then light, the raw
        // simplify_styles script and a fixed closing suffix.
        action(activity, ActionType.SIMPLE_VIEW)
        val script = activity.resources.openRawResource(R.raw.simplify_styles).bufferedReader().readText()
        assertEquals(ImagePathScripts.bodyTag + "light';$script; })();", shadowOf(current(activity)).lastEvaluatedJavascript)
    }

    @Test
    fun httpAuthDialogHandsTheCredentialsAndCancelSendsNothing() {
        val activity = startApp()
        val webView = current(activity)
        // The handler only records what the dialog hands it, in place of a real request.
        var proceeded: Pair<String?, String?>? = null
        var cancelled = false
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String?, password: String?) { proceeded = username to password }
            override fun cancel() { cancelled = true }
        }
        // Done passes the typed name and password to proceed.
        shadowOf(webView).webViewClient.onReceivedHttpAuthRequest(webView, handler, "example.com", "realm")
        runLooperUntil(300)
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.inputName).setText("ann")
        dialog.findViewById<EditText>(R.id.inputP).setText("secret")
        dialog.findViewById<View>(R.id.buttonDone).performClick()
        runLooperUntil(300)
        assertEquals("ann" to "secret", proceeded)

        // Cancel closes the dialog, but the handler's cancel is not called and proceeded still
        // holds the first pair.
        shadowOf(webView).webViewClient.onReceivedHttpAuthRequest(webView, handler, "example.com", "realm")
        runLooperUntil(300)
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.buttonCancel).performClick()
        runLooperUntil(300)
        assertFalse(dialog.isShowing)
        assertFalse(cancelled)
        assertEquals("ann" to "secret", proceeded)
    }

    @Test
    fun fullScreenVideoShowsAndHides() {
        val activity = startApp()
        val webView = current(activity)
        // onShowCustomView puts the video under a VideoFragment in fragmentContainer1.
        // onHideCustomView from the page removes it without calling the callback, so hidden stays
        // 0.
        val video = View(activity)
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        shadowOf(webView).webChromeClient.onShowCustomView(video, callback)
        runLooperUntil(300)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer1) is VideoFragment)
        assertTrue(video.parent != null)
        shadowOf(webView).webChromeClient.onHideCustomView()
        runLooperUntil(300)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer1))
        assertEquals(0, hidden)

        // Back closes the video screen and tells the page once.
        shadowOf(webView).webChromeClient.onShowCustomView(video, callback)
        runLooperUntil(300)
        activity.onBackPressed()
        runLooperUntil(300)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer1))
        assertEquals(1, hidden)
    }

    @Test
    fun backClosesOverlaysThenGoesBackThenAsksBeforeExiting() {
        val activity = startApp()
        val webView = current(activity)
        // Back closes the history overlay first, then goes back in the web view when it can. After
        // that it warns with a toast, and only the next Back finishes the activity.
        action(activity, ActionType.HISTORY)
        runLooperUntil(300)
        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentHistoryContainer))
        activity.onBackPressed()
        runLooperUntil(300)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentHistoryContainer))

        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.close_with_one_more_back), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

}
