/*
 * Drives the Settings screen the way the system would, building MainActivity and SettingsActivity
 * from separate Robolectric controllers and stepping their lifecycles by hand so that results,
 * pauses and stops arrive in a realistic order. Each test starts MainActivity, opens Settings
 * through the circle action, changes rows through their real widgets, closes Settings, and then
 * checks the effect in the browser, the circle buttons, the stores or the started intents. The row
 * helpers scroll the list and wait for a bound holder before touching it, and they compare each
 * row's title so a wrong position fails early. Every visit must be wrapped in openSettings() and
 * closeSettings(), because closeSettings() reuses the controller and intent that openSettings()
 * stores.
 */
package co.bribetix.android.ohajiki.settings

import android.app.Activity
import android.app.SearchManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import co.bribetix.android.ohajiki.ItemListDialogFragment
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.activity.EditCircleButtonActivity
import co.bribetix.android.ohajiki.activity.EditLinkItemActivity
import co.bribetix.android.ohajiki.activity.SettingsActivity
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment
import co.bribetix.android.ohajiki.history.HistoryDatabase
import co.bribetix.android.ohajiki.history2.SearchFragment
import co.bribetix.android.ohajiki.history2.SearchHistoryStore
import co.bribetix.android.ohajiki.navigation.DarknessMode
import co.bribetix.android.ohajiki.navigation.LinkHandler
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.tab.TabStore
import co.bribetix.android.ohajiki.tab.webViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * The Settings screen, its darkness row among the others, is opened from the SETTINGS
 * circle action, its real rows are driven, and each stored value is checked through the code
 * that reads it.
 */
@RunWith(OhajikiTestRunner::class)
class SettingsTest {

    // Rows in the order the screen lists them.
    private val engineRow = 0; private val clipboardRow = 1; private val linkMenuRow = 2
    /**
     * Each value is an adapter position handed to row(). Because row() also compares the title
     * text, a change in the screen's order shows up as a failed title check rather than as the
     * wrong row being driven.
     */
    private val darknessRow = 3; private val adsRow = 4; private val imageRow = 5; private val fixRow = 6
    private val positionRow = 7; private val userAgentRow = 8; private val editLinksRow = 9
    private val editCirclesRow = 10; private val clearPagesRow = 11; private val clearSearchesRow = 12
    private val clearWebDataRow = 13; private val permissionRow = 14; private val licenseRow = 15
    private val privacyRow = 16; private val versionRow = 17

    /**
     * Both controllers are set later, in start() and openSettings(). A test must call those two
     * first, in that order, before it uses browser, row() or closeSettings().
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var settings: ActivityController<SettingsActivity>
    /**
     * Kept from openSettings() because closeSettings() hands it back to MainActivity as the
     * request whose result is delivered.
     */
    private lateinit var settingsIntent: Intent

    /**
     * Looked up again on every read, so it always follows the BrowserFragment that MainActivity
     * holds at that moment.
     */
    private val browser: BrowserFragment get() = BrowserFragment.findFragment(main.get())!!

    /** Starts MainActivity as startApp() does, keeping its controller so Settings can cover it. */
    private fun start() {
        // setup() takes the activity through create, start, resume and making it visible. The
        // looper run afterwards lets the work it posted finish before any test step begins.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        runLooperUntil(1500)
    }

    /** The SETTINGS circle action, then the started screen comes up over MainActivity. */
    private fun openSettings(): SettingsActivity {
        // Under Robolectric a start request is only recorded on the activity's shadow. The test
        // therefore reads the intent back and builds SettingsActivity from it itself.
        CircleButtonsFragment.findFragment(main.get())!!.actionCallbacks[ActionType.SETTINGS]!!.invoke()
        settingsIntent = shadowOf(main.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settingsIntent.component!!.className)
        // MainActivity pauses before Settings is created and stops only after Settings is set up,
        // which is the order in which one activity covers another.
        main.pause()
        settings = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup()
        main.stop()
        runLooperUntil(300)
        return settings.get()
    }

    /** Back from Settings in the system's order: it pauses, MainActivity gets the result and resumes, it stops. */
    private fun closeSettings() {
        // finish() only marks Settings as finishing; the lifecycle steps below are still driven by
        // hand.
        settings.get().finish()
        settings.pause()
        // MainActivity gets onActivityResult for the stored intent, with RESULT_CANCELED and no
        // data, before it restarts and resumes.
        shadowOf(main.get()).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null)
        main.restart().resume()
        // Settings stops only after MainActivity has resumed. The user-agent test relies on that
        // stop re-applying the settings to web views that already exist.
        settings.stop().destroy()
        runLooperUntil(300)
    }

    /** Scrolls the list to [position] and returns the bound row, checking it is the [title] row. */
    private fun row(position: Int, title: Int): View {
        // The list is the first child of the wrapper view. Scrolling first matters because rows
        // beyond the screen have no bound holder.
        val list = settings.get().findViewById<ViewGroup>(R.id.wrapper).getChildAt(0) as RecyclerView
        list.scrollToPosition(position)
        runLooperUntil(1000) { list.findViewHolderForAdapterPosition(position) != null }
        val view = list.findViewHolderForAdapterPosition(position)!!.itemView
        // A title of 0 skips the check; tests pass it when they reopen Settings and have already
        // checked that row.
        if (title != 0) assertEquals(settings.get().getString(title), view.findViewById<TextView>(R.id.textView).text.toString())
        return view
    }

    private fun toggle(position: Int, title: Int, expectedBefore: Boolean) {
        val switch = row(position, title).findViewById<Switch>(R.id.toggleSwitch)
        // Checking the starting state first means a changed default fails here, before the click
        // flips it. For example, the darkness row is expected on and the image-block row off.
        assertEquals(expectedBefore, switch.isChecked)
        switch.performClick()
        runLooperUntil(100)
    }

    private fun click(position: Int, title: Int) {
        row(position, title).performClick()
        runLooperUntil(300)
    }

    private fun confirm() {
        // The cast fails if the latest dialog is a framework dialog or if none was shown. Only the
        // positive button is ever pressed here.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runLooperUntil(300)
    }

    private fun openInNewTab(url: String) {
        main.get().sendOpenUrlIntent(url, OpenMode.OPEN_IN_NEW_TAB)
        runLooperUntil(300)
    }

    /**
     * A minimal request for calling shouldInterceptRequest directly: a GET for a sub-resource
     * rather than the main frame, with no redirect, no gesture and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = mapOf()
    }

    @Test
    fun defaultSearchEngineRowPicksTheEngineOfSearchIntents() {
        start()
        openSettings()
        val spinner = row(engineRow, R.string.settings_title_default_search_engine).findViewById<Spinner>(R.id.spinner)
        // Index 0 is the stored default. After choosing 1 and closing, a search for cats must load
        // the URL asserted below for the engine at that index.
        assertEquals(0, spinner.selectedItemPosition)
        spinner.setSelection(1)
        runLooperUntil(300)
        closeSettings()

        // The search is delivered to the running MainActivity through onNewIntent, not through a
        // fresh start.
        main.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cats"))
        runLooperUntil(500)
        assertEquals("https://www.bing.com/search?q=cats&count=30", shadowOf(browser.currentWebView).lastLoadedUrl)

        // The stored engine is shown again when Settings is reopened.
        openSettings()
        assertEquals(1, row(engineRow, 0).findViewById<Spinner>(R.id.spinner).selectedItemPosition)
    }

    @Test
    fun userAgentAndImageBlockRowsReachOpenAndNewWebViews() {
        start()
        openSettings()
        val uaRow = row(userAgentRow, R.string.settings_title_user_agent)
        val input = uaRow.findViewById<EditText>(R.id.inputUA)
        // The text field stays disabled until the row's switch is turned on.
        assertFalse(input.isEnabled)
        uaRow.findViewById<Switch>(R.id.toggleSwitch).performClick()
        assertTrue(input.isEnabled)
        assertTrue(input.requestFocus())
        // The leading spaces and the trailing newline are dropped, so "  TestAgent/1.0\n" becomes
        // "TestAgent/1.0" once the field loses focus.
        input.setText("  TestAgent/1.0\n")
        // Enter moves the focus away, and leaving the field stores its trimmed text.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertFalse(input.hasFocus())
        assertEquals("TestAgent/1.0", input.text.toString())
        toggle(imageRow, R.string.settings_title_image_block, false)
        closeSettings()

        // Settings stopping re-applies the settings to the open web views; new ones read them too.
        openInNewTab("https://example.com/")
        // At least two web views exist: the first tab's and the one for the new tab. The check
        // therefore covers both views that were re-applied and views that were newly created.
        assertTrue(webViews(main.get()).size >= 2)
        webViews(main.get()).forEach {
            assertEquals("TestAgent/1.0", it.settings.userAgentString)
            assertTrue(it.settings.blockNetworkImage)
        }

        // With the switch off the text is kept but no longer used.
        openSettings()
        row(userAgentRow, 0).findViewById<Switch>(R.id.toggleSwitch).performClick()
        closeSettings()
        webViews(main.get()).forEach { assertNotEquals("TestAgent/1.0", it.settings.userAgentString) }
    }

    @Test
    fun adsBlockRowGatesTheAdHostCheck() {
        start()
        // Any non-empty entry of the block list serves as the ad host, so the test does not depend
        // on a particular host.
        val adHost = LinkHandler.adHostBlocklist.first { it.isNotEmpty() }
        // The client is taken once, before Settings opens, and reused afterwards. Since the same
        // client returns null once the row is off, the ads setting must be read when each request
        // is checked, not when the client is built.
        val client = shadowOf(browser.currentWebView).webViewClient
        val webView: WebView = browser.currentWebView!!
        // assertSame requires the shared blocked-response instance itself, not merely an equal
        // one. An allowed host gets null, which leaves the web view to load the request itself.
        assertSame(LinkHandler.blockedResponse, client.shouldInterceptRequest(webView, request("https://$adHost/ad.js")))
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/app.js")))

        openSettings()
        toggle(adsRow, R.string.settings_title_ads_block, true)
        closeSettings()
        assertNull(client.shouldInterceptRequest(webView, request("https://$adHost/ad.js")))
    }

    @Test
    fun buttonPositionRowMovesTheCircleButtons() {
        start()
        val nodeWrapper = CircleButtonsFragment.findFragment(main.get())!!.view!!.findViewById<LinearLayout>(R.id.nodeWrapper)
        // Masking with HORIZONTAL_GRAVITY_MASK drops any vertical bits, so only the horizontal
        // placement is compared.
        assertEquals(Gravity.CENTER_HORIZONTAL, nodeWrapper.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)

        openSettings()
        val positionView = row(positionRow, R.string.settings_title_circle_button_position)
        // The button for the selected position is drawn at alpha 1.0. After choosing left, the
        // left button shows 1.0 and the center button 0.3.
        assertEquals(1.0f, positionView.findViewById<Button>(R.id.btnCenter).alpha)
        positionView.findViewById<Button>(R.id.btnLeft).performClick()
        closeSettings()

        // The wrapper is looked up again after MainActivity resumes, instead of reusing
        // nodeWrapper.
        val wrapper = CircleButtonsFragment.findFragment(main.get())!!.view!!.findViewById<LinearLayout>(R.id.nodeWrapper)
        assertEquals(Gravity.LEFT, wrapper.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
        openSettings()
        val reopened = row(positionRow, 0)
        assertEquals(1.0f, reopened.findViewById<Button>(R.id.btnLeft).alpha)
        assertEquals(0.3f, reopened.findViewById<Button>(R.id.btnCenter).alpha)
    }

    @Test
    fun darknessRowChangesTheScreensColours() {
        start()
        // Darkness starts on, so toggle() expects the switch to be checked before turning it off.
        assertTrue(browser.nightMode)
        openSettings()
        toggle(darknessRow, R.string.settings_title_darkness_mode, true)
        // The broadcast reaches the browser at once, behind the Settings screen.
        assertFalse(DarknessMode.enabled)
        assertFalse(browser.nightMode)
        // The colour is read from the ColorDrawable background of the browser's view and compared
        // with the app's white resource.
        assertEquals(settings.get().getColor(R.color.white), (browser.view!!.background as ColorDrawable).color)
        closeSettings()

        // The history screen is opened only after the change, so its white wrapper shows that
        // screens created later also read the new mode.
        CircleButtonsFragment.findFragment(main.get())!!.actionCallbacks[ActionType.HISTORY]!!.invoke()
        runLooperUntil(300)
        val history = main.get().supportFragmentManager.findFragmentById(R.id.fragmentHistoryContainer)!!
        assertEquals(settings.get().getColor(android.R.color.white),
                (history.view!!.findViewById<View>(R.id.wrapper).background as ColorDrawable).color)
    }

    @Test
    fun linkMenuClipboardAndFixRowsReachTheBrowser() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is filled before MainActivity starts so that the offer dialog appears as
        // the browser comes up.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "https://example.com/first"))
        start()
        // On by default: the clipboard URL is offered when the browser comes up.
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("https://example.com/first", offer.findViewById<TextView>(android.R.id.message)!!.text.toString())
        offer.dismiss()
        val webView = browser.currentWebView!!
        // The hit-test result marks the long-pressed point as a link anchor carrying this URL.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/link"))
        // WebView.performLongClick goes to the engine under Robolectric: call the view's listener.
        val longPress = shadowOf(webView).onLongClickListener
        // Off by default: no menu, the engine hands the link to messageHandler (played here),
        // which opens it in a background tab.
        assertTrue(longPress.onLongClick(webView))
        webView.messageHandler.sendMessage(webView.messageHandler.obtainMessage().apply { data.putString("url", "https://example.com/link") })
        runLooperUntil(300)
        assertNull(main.get().supportFragmentManager.findFragmentByTag(ItemListDialogFragment::class.java.name))
        assertSame(webView, browser.currentWebView)
        val items = TabStore.getInstance().items
        // The new tab is inserted right after the current one in TabStore. If the current tab is
        // at index 0, the link's tab is at index 1.
        assertEquals("https://example.com/link", items[items.indexOfFirst { it.tag == webView.tag } + 1].url)
        // Fixed bars are off by default.
        assertFalse(browser.barsFixed)

        openSettings()
        toggle(clipboardRow, R.string.settings_title_open_url_in_clipboard, true)
        toggle(linkMenuRow, R.string.settings_title_longpress_link_menu, false)
        toggle(fixRow, R.string.settings_title_fix_tab_and_button, false)
        // The second URL is put on the clipboard while the clipboard row is off.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "https://example.com/second"))
        closeSettings()

        // No new dialog appears on resume: the latest dialog is still the first offer.
        assertSame(offer, ShadowDialog.getLatestDialog())
        assertTrue(longPress.onLongClick(webView))
        runLooperUntil(300)
        assertNotNull(main.get().supportFragmentManager.findFragmentByTag(ItemListDialogFragment::class.java.name))
        assertTrue(browser.barsFixed)
    }

    @Test
    fun clearRowsEmptyTheirStoresAfterConfirming() {
        start()
        val webView = browser.currentWebView!!
        // Records a visited page through the page script bridge, so the page history has an entry
        // to clear.
        BrowserFragment.PageScriptBridge(browser).onPageLoaded(webView.tag, "https://example.com/page")
        CircleButtonsFragment.findFragment(main.get())!!.actionCallbacks[ActionType.SEARCH]!!.invoke()
        runLooperUntil(300)
        (main.get().supportFragmentManager.findFragmentById(R.id.fragmentSearchContainer) as SearchFragment)
                .searchAndOpen("https://example.com/?q=cats", "cats")
        CookieManager.getInstance().setCookie("https://example.com/", "a=b")
        runLooperUntil(300)
        assertTrue(HistoryDatabase.getInstance().all.isNotEmpty())
        assertTrue(SearchHistoryStore.getInstance().loadEntries().isNotEmpty())

        openSettings()
        click(clearPagesRow, R.string.settings_title_clear_page_history)
        // Clicking the row only asks for confirmation. Nothing is removed until confirm() presses
        // the positive button.
        assertTrue(HistoryDatabase.getInstance().all.isNotEmpty())
        confirm()
        assertTrue(HistoryDatabase.getInstance().all.isEmpty())
        assertEquals(settings.get().getString(R.string.delete_all_toast), ShadowToast.getTextOfLatestToast())

        click(clearSearchesRow, R.string.settings_title_clear_search_history)
        confirm()
        assertTrue(SearchHistoryStore.getInstance().loadEntries().isEmpty())
        // Both the stored entries and the in-memory list are checked, so clearing must reach each
        // of them.
        assertTrue(SearchHistoryStore.getInstance().entries.isEmpty())

        click(clearWebDataRow, R.string.settings_title_clear_all_web_data)
        assertNotNull(CookieManager.getInstance().getCookie("https://example.com/"))
        confirm()
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"))
        // clearHistory must have been called on every open web view.
        webViews(main.get()).forEach { assertTrue(shadowOf(it).wasClearHistoryCalled()) }
    }

    @Test
    fun plainRowsOpenTheirScreensAndThePrivacyPolicyTab() {
        start()
        val screen = openSettings()
        click(editLinksRow, R.string.settings_title_edit_link_item)
        // Each nextStartedActivity call takes the next recorded start, so each check reads the
        // intent from the click just before it.
        assertEquals(EditLinkItemActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        click(editCirclesRow, R.string.settings_title_edit_circle_button)
        assertEquals(EditCircleButtonActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        click(permissionRow, R.string.settings_title_open_permission)
        val permission = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permission.action)
        // The app-details screen is pointed at this package through a package: URI.
        assertEquals("package:" + screen.packageName, permission.dataString)

        click(licenseRow, R.string.settings_title_license)
        // The license dialog is found by its fragment tag. After OK is pressed, the fragment is
        // gone from the manager, not merely hidden.
        val license = screen.supportFragmentManager.findFragmentByTag("xcmRVNqTitMbXkdEVU9dqePu") as LicenseDialogFragment
        assertTrue(license.dialog!!.isShowing)
        assertEquals(screen.getString(R.string.license_text), license.dialog!!.findViewById<TextView>(R.id.licenseText).text.toString())
        license.dialog!!.findViewById<Button>(R.id.buttonOk).performClick()
        runLooperUntil(300)
        assertNull(screen.supportFragmentManager.findFragmentByTag("xcmRVNqTitMbXkdEVU9dqePu"))

        assertTrue(row(versionRow, 0).findViewById<TextView>(R.id.textView).text.endsWith("version: 1.0"))

        val tabs = TabStore.getInstance().items.size
        // The privacy row finishes Settings itself. The new tab holding the policy page, one more
        // tab than before, appears once MainActivity is back in front.
        click(privacyRow, R.string.settings_title_privacy_policy)
        assertTrue(screen.isFinishing)
        closeSettings()
        assertEquals(tabs + 1, TabStore.getInstance().items.size)
        assertEquals("https://app.example/privacy-policy?hl=ja", shadowOf(browser.currentWebView).lastLoadedUrl)
    }
}
