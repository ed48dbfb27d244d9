/*
 * Checks what closing and recreating do to tabs by comparing three things: the in-memory tab list,
 * a freshly built TabStore that reads stored data, and the live web views. Closing the current tab
 * removes only that entry and leaves the first tab current. Recreating MainActivity destroys the
 * old web views and restores every stored tab, with the last opened tab current and its URL loaded
 * again.
 */
package co.bribetix.android.ohajiki.tab

import android.content.Intent
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(OhajikiTestRunner::class)
class TabLifecycleTest {
    /** CLOSE closes the current tab only, and another web view takes its place. */
    @Test
    fun closeActionClosesOnlyTheCurrentTab() {
        val activity = startApp()
        val browser = BrowserFragment.findFragment(activity)!!
        // The destructuring needs four tabs and three remain after one closes, so startApp()
        // leaves exactly four.
        val (google, bing, duck, privacy) = TabStore.getInstance().items
        browser.selectTab(bing.tag)

        CircleButtonsFragment.findFragment(activity)!!.actionCallbacks[ActionType.CLOSE]!!.invoke()
        runLooperUntil(300)

        assertEquals(listOf(google.tag, duck.tag, privacy.tag), tags())
        assertEquals(listOf(google.tag, duck.tag, privacy.tag), TabStore(activity.applicationContext).items.map { it.tag })
        // Only one web view remains afterwards, and it is the first tab's.
        assertEquals(listOf(google.tag), webViews(activity).map { it.tag })
        assertEquals(google.tag, browser.currentWebView!!.tag)
    }

    /** Tabs persist: three tabs opened survive recreating the activity. */
    @Test
    fun threeOpenedTabsSurviveRecreatingTheActivity() {
        // Built here instead of through startApp() so that the controller is kept for recreate().
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        runLooperUntil(1500)
        val urls = listOf("https://one.example/", "https://two.example/", "https://three.example/")
        urls.forEach {
            controller.get().sendOpenUrlIntent(it, OpenMode.OPEN_IN_NEW_TAB)
            runLooperUntil(200)
        }
        // New tabs are appended, so the last three tags belong to the opened tabs.
        val opened = tags().takeLast(3)
        val oldWebView = BrowserFragment.findFragment(controller.get())!!.currentWebView!!

        controller.recreate()
        runLooperUntil(1500)
        // The old screen's web views load no more.
        assertTrue(shadowOf(oldWebView).wasDestroyCalled())

        val stored = TabStore(controller.get().applicationContext).items
        // Seven tabs are stored: the four the app starts with plus the three opened.
        assertEquals(7, stored.size)
        assertEquals(urls, stored.takeLast(3).map { it.url })
        assertEquals(opened, stored.takeLast(3).map { it.tag })
        val current = BrowserFragment.findFragment(controller.get())!!.currentWebView!!
        assertEquals(opened.last(), current.tag)
        assertEquals(urls.last(), shadowOf(current).lastLoadedUrl)
    }
}
