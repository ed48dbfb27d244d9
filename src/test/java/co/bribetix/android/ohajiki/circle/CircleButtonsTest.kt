/*
 * Tests the circle-button menu in MainActivity and EditCircleButtonActivity, the actions the
 * buttons run, and how AppSettings stores the button order. Helpers find the CircleButtonsFragment
 * of either activity, read the menu button from nodeWrapper, and gather the action buttons from
 * the rows of circlesGrid, sorted into slot order. Taps go through ListsSupport, and actions can
 * also run through ListsSupport.action without opening the menu. Several tests write AppSettings
 * before startApp so the activity is built from the saved list. One test passes a change between
 * two activities in order: main pauses and stops, the edit screen saves, and then main restarts
 * and resumes to show it.
 */
package co.bribetix.android.ohajiki.circle

import co.bribetix.android.ohajiki.answerPermission
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.bribetix.android.ohajiki.Alignment
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.ItemListDialogFragment
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.activity.EditCircleButtonActivity
import co.bribetix.android.ohajiki.activity.GalleryActivity
import co.bribetix.android.ohajiki.activity.SettingsActivity
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.browser.QrScannerFragment
import co.bribetix.android.ohajiki.dialog.ItemPickerDialog
import co.bribetix.android.ohajiki.edittab.EditTabDialog
import co.bribetix.android.ohajiki.history.HistoryFragment
import co.bribetix.android.ohajiki.history2.SearchFragment
import co.bribetix.android.ohajiki.lists.ListsSupport
import co.bribetix.android.ohajiki.navigation.ImagePathScripts
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import co.bribetix.android.ohajiki.tab.TabStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The circle buttons, their edit screen and the actions they run, CLOSE among them. */
@RunWith(OhajikiTestRunner::class)
class CircleButtonsTest {

    /**
     * findFragment is tried first; otherwise the fragment in buttonsContainer is cast directly,
     * which fails if that container holds something else.
     */
    private fun root(activity: FragmentActivity) = CircleButtonsFragment.findFragment(activity)
            ?: activity.supportFragmentManager.findFragmentById(R.id.buttonsContainer) as CircleButtonsFragment

    private fun grid(activity: FragmentActivity) = root(activity).view!!.findViewById<LinearLayout>(R.id.circlesGrid)

    private fun node(activity: FragmentActivity) =
            root(activity).view!!.findViewById<LinearLayout>(R.id.nodeWrapper).getChildAt(0) as CircleButtonView

    /** The action buttons in slot order. */
    private fun buttons(activity: FragmentActivity): List<CircleButtonView> {
        val grid = grid(activity)
        // Each grid child is a row, each row child wraps the button as its first child, and
        // sorting by the button's tag turns layout order into slot order.
        return (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
                .flatMap { row -> (0 until row.childCount).map { (row.getChildAt(it) as ViewGroup).getChildAt(0) as CircleButtonView } }
                .sortedBy { it.tag }
    }

    /**
     * first throws NoSuchElementException if no shown button runs that action.
     */
    private fun button(activity: FragmentActivity, action: ActionType) = buttons(activity).first { it.action == action }

    private fun action(activity: MainActivity, type: ActionType) = ListsSupport.action(activity, type)

    /**
     * Index 0 of the location array is the x coordinate on screen.
     */
    private fun onScreenX(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[0]

    @Test
    fun menuButtonOpensTheSavedActionsAtTheSavedPositionAndATouchRunsOne() {
        // Stored before startApp so the menu is built right-aligned.
        AppSettings.setInt(AppSettings.alignmentKey, Alignment.RIGHT.alignmentValue)
        // Slots 0 and 1 become HISTORY and ALL; the rest keep their defaults, so the length
        // matches the default list.
        val saved = listOf(ActionType.HISTORY, ActionType.ALL) + ActionLists.getDefaultActions().drop(2)
        AppSettings.setActionList(saved)
        val activity = startApp()
        // The grid stays hidden until the menu button is tapped.
        assertEquals(View.GONE, grid(activity).visibility)

        ListsSupport.tap(node(activity))
        assertEquals(View.VISIBLE, grid(activity).visibility)
        assertEquals(saved, buttons(activity).map { it.action })
        val width = activity.window.decorView.width
        // A right-aligned menu button sits in the right half of the window.
        assertTrue(onScreenX(node(activity)) > width / 2)
        // Right-aligned, the last (partly filled) row ends above the menu button.
        assertEquals(onScreenX(node(activity)), onScreenX(buttons(activity).last()))

        // Slot 0 is HISTORY, so this tap should close the grid and open the history screen.
        ListsSupport.tap(buttons(activity)[0])
        assertEquals(View.GONE, grid(activity).visibility)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentHistoryContainer) is HistoryFragment)
    }

    @Test
    fun allListsEveryActionAndRunsThePickedOne() {
        val activity = startApp()
        ListsSupport.tap(node(activity))
        ListsSupport.tap(button(activity, ActionType.ALL))
        val list = activity.supportFragmentManager.fragments.filterIsInstance<ItemListDialogFragment>().single()
        val rv = list.dialog!!.findViewById<RecyclerView>(R.id.rv)
        val shown = (0 until rv.adapter!!.itemCount).map {
            ListsSupport.rowText(rv, it, R.id.textView)
        }
        // Every action except NONE and ALL itself, which lists the others.
        val every = ActionType.values().filter { it != ActionType.NONE && it != ActionType.ALL }
        // Both sides are sorted, so only which titles appear is checked, not their order.
        assertEquals(every.map { activity.getString(it.titleRes) }.sorted(), shown.sorted())

        // The TAB row is found by the position of its title in the shown list.
        ListsSupport.tap(ListsSupport.holder(rv, shown.indexOf(activity.getString(ActionType.TAB.titleRes))).itemView)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(EditTabDialog::class.java.name))
        // Picking an entry dismisses the list dialog.
        assertNull(activity.supportFragmentManager.fragments.filterIsInstance<ItemListDialogFragment>().firstOrNull())
    }

    @Test
    fun aSlotPickedInTheEditScreenIsSavedAndShowsAfterSettingsReturns() {
        // Built through Robolectric rather than startApp so the test keeps the controller and can
        // drive main's lifecycle later.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        runLooperUntil(1500)
        ListsSupport.tap(node(main.get()))
        ListsSupport.tap(button(main.get(), ActionType.SETTINGS))
        val settings = shadowOf(main.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // Main is paused and stopped as if the settings screen had covered it.
        main.pause().stop()

        val edit = Robolectric.buildActivity(EditCircleButtonActivity::class.java).setup().get()
        runLooperUntil(300)
        assertEquals(View.VISIBLE, grid(edit).visibility)
        // Slot 2 holds BOOKMARK in the default list.
        assertEquals(ActionType.BOOKMARK, buttons(edit)[2].action)
        ListsSupport.tap(buttons(edit)[2])
        val picker = edit.supportFragmentManager.fragments.filterIsInstance<ItemPickerDialog>().single()
        val rv = picker.dialog!!.findViewById<RecyclerView>(R.id.rv)
        // The picker rows follow the order of getCompactActions, so SIMPLE_VIEW's index there is
        // its row.
        val position = ActionLists.getCompactActions().indexOf(ActionType.SIMPLE_VIEW)
        val row = ListsSupport.holder(rv, position).itemView
        assertEquals(edit.getString(R.string.action_simple_view), row.findViewById<TextView>(R.id.titleTextView).text.toString())
        ListsSupport.tap(row)

        // The pick is saved at once, before main comes back.
        assertEquals(ActionType.SIMPLE_VIEW, AppSettings.getActionList()[2])
        assertEquals(ActionType.SIMPLE_VIEW, buttons(edit)[2].action)
        // Main still shows the old action while it is stopped.
        assertEquals(ActionType.BOOKMARK, buttons(main.get())[2].action)

        // Even a cancelled result, followed by restart and resume, makes main rebuild its buttons
        // from the saved list.
        shadowOf(main.get()).receiveResult(settings, Activity.RESULT_CANCELED, null)
        main.restart().resume()
        runLooperUntil(300)
        assertEquals(AppSettings.getActionList(), buttons(main.get()).map { it.action })
    }

    @Test
    fun searchAndHistoryOpenOnceHoweverOftenTapped() {
        val activity = startApp()
        val fm = activity.supportFragmentManager
        for ((type, container) in listOf(ActionType.SEARCH to R.id.fragmentSearchContainer,
                ActionType.HISTORY to R.id.fragmentHistoryContainer)) {
            action(activity, type)
            val first = fm.findFragmentById(container)
            assertTrue(first is SearchFragment || first is HistoryFragment)
            action(activity, type)
            assertSame(first, fm.findFragmentById(container))
            // Exactly one fragment sits in the container after two taps of the same action.
            assertEquals(1, fm.fragments.count { it.id == container })
        }
    }

    @Test
    fun qrScanAsksForTheCameraAndShowsTheScannerOnceGranted() {
        val activity = startApp()
        action(activity, ActionType.QR_SCAN)
        // Nothing is shown until the camera permission is answered.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer2))

        answerPermission(activity, Manifest.permission.CAMERA, true)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer2) is QrScannerFragment)

        // Back closes the scanner; the next QR_SCAN shows it again without a new permission
        // answer, because the earlier grant is used.
        activity.onBackPressed()
        runLooperUntil(300)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer2))
        action(activity, ActionType.QR_SCAN)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer2) is QrScannerFragment)
    }

    @Test
    fun extractImageHandsTheScriptToThePageAndItsPathsOpenTheGallery() {
        val activity = startApp()
        val webView = BrowserFragment.findFragment(activity)!!.currentWebView!!
        action(activity, ActionType.EXTRACT_IMAGE)
        // The action passes the image-path script to the page's evaluateJavascript.
        assertEquals(ImagePathScripts.imagePathsScript, shadowOf(webView).lastEvaluatedJavascript)

        // The page would reply through the interface registered as "oWebClient", so the test calls
        // onImagesExtracted on it directly.
        val paths = arrayOf("https://example.com/a.png", "https://example.com/b.jpg")
        (shadowOf(webView).getJavascriptInterface("oWebClient") as BrowserFragment.PageScriptBridge)
                .onImagesExtracted("https", paths)
        runLooperUntil(300)
        val gallery = shadowOf(activity).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        // The gallery receives the paths in the order the page sent them.
        assertEquals(paths.toList(), gallery.getStringArrayListExtra(GalleryActivity.EXTRA_ITEMS_KEY))
    }

    /** CLOSE when the closed tab held the only loaded web view: the tab before it (wrapping) opens. */
    @Test
    fun closingTheOnlyLoadedTabOpensThePreviousOne() {
        val activity = startApp()
        val browser = BrowserFragment.findFragment(activity)!!
        val before = TabStore.getInstance().items.toList()
        val closed = browser.currentWebView!!.tag
        // The first tab is current at start.
        assertEquals(before[0].tag, closed)

        action(activity, ActionType.CLOSE)
        // Only the closed tab is removed; the others keep their order.
        assertEquals(before.drop(1).map { it.tag }, TabStore.getInstance().items.map { it.tag })
        assertNull(browser.findTabByTag(closed))
        val now = browser.currentWebView!!
        // The closed tab was at index 0, so the one before it wraps to the last tab, which is
        // loaded into a new view.
        assertEquals(before.last().tag, now.tag)
        assertEquals(before.last().url, shadowOf(now).lastLoadedUrl)
    }

    @Test
    fun savedActionListIsPaddedTruncatedResetAndReadsUnknownCodesAsNone() {
        val defaults = ActionLists.getDefaultActions()
        // With nothing saved, the default list is returned.
        assertEquals(defaults, AppSettings.getActionList())
        AppSettings.setActionList(listOf(ActionType.SIMPLE_VIEW))
        // A short list is padded slot by slot from the defaults: one saved action fills slot 0,
        // and slots 1 onward keep their defaults.
        assertEquals(listOf(ActionType.SIMPLE_VIEW) + defaults.drop(1), AppSettings.getActionList())
        AppSettings.setActionList(List(defaults.size + 3) { ActionType.RELOAD })
        // A longer list is cut to the default length.
        assertEquals(List(defaults.size) { ActionType.RELOAD }, AppSettings.getActionList())

        // The private key is read by reflection so the test can write a raw saved string.
        val key = AppSettings::class.java.getDeclaredField("actionOrderKey").apply { isAccessible = true }.get(AppSettings) as String
        // The codes are comma-separated and the list is as long as the defaults; 99999 matches no
        // action.
        AppSettings.setString(key, (listOf(99999, ActionType.SHARE.code) + defaults.drop(2).map { it.code }).joinToString(","))
        // The unknown code is read back as NONE, and the other slots are kept.
        assertEquals(listOf(ActionType.NONE, ActionType.SHARE) + defaults.drop(2), AppSettings.getActionList())
        // A list saved with another length (an older layout) falls back to the defaults.
        AppSettings.setString(key, "${ActionType.SHARE.code},${ActionType.RELOAD.code}")
        assertEquals(defaults, AppSettings.getActionList())
    }
}
