/*
 * Checks TabStore's ordering and the tab bar's tab lookups under Robolectric. Tests seed the
 * shared TabStore singleton through store() and compare it with stored(), a second store read back
 * from the same application, so each assertion covers both memory and what was persisted. The
 * later tests launch the app with startApp and work on its default tabs.
 */
package co.bribetix.android.ohajiki.tab

import android.graphics.Bitmap
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** TabStore's and the tab bar's rules: order kept by moveItem, neighbours, updateTab, insertTab. */
@RunWith(OhajikiTestRunner::class)
class TabStoreTest {
    /**
     * Orders start at 10000.0 and rise by one per name, so "a", "b" and "c" get 10000.0, 10001.0
     * and 10002.0. moveItem is expected to keep that base when it renumbers.
     */
    private fun store(vararg names: String): List<Tab> = names.mapIndexed { i, name ->
        Tab(tag = name, title = name, url = "https://$name.example/", order = 10000.0 + i).also {
            TabStore.getInstance().addItem(it)
        }
    }

    /**
     * A new TabStore rather than getInstance(), so its items come from storage and not from the
     * singleton's list.
     */
    private fun stored() = TabStore(RuntimeEnvironment.getApplication()).items

    @Test
    fun moveItemPlacesTheTabAndRenumbersInTheDatabase() {
        store("a", "b", "c", "d", "e")
        val s = TabStore.getInstance()

        s.moveItem(0, 2)   // forward, between two neighbours
        assertEquals(listOf("b", "c", "a", "d", "e"), tags())
        s.moveItem(1, 4)   // forward to the end
        assertEquals(listOf("b", "a", "d", "e", "c"), tags())
        s.moveItem(3, 0)   // backward to the front
        assertEquals(listOf("e", "b", "a", "d", "c"), tags())
        s.moveItem(4, 2)   // backward, between two neighbours
        assertEquals(listOf("e", "b", "c", "a", "d"), tags())

        // After four moves the orders are renumbered 10000.0 to 10004.0 in list order, not given
        // fractional values between neighbours.
        assertEquals(listOf(10000.0, 10001.0, 10002.0, 10003.0, 10004.0), s.items.map { it.order })
        assertEquals(tags(), stored().map { it.tag })
        assertEquals(s.items.map { it.order }, stored().map { it.order })
    }

    @Test
    fun moveItemIgnoresNoMovesAndPositionsPastTheEnd() {
        store("a", "b", "c")
        TabStore.getInstance().moveItem(1, 1)
        // Position 3 is one past the last index (2) of three tabs, so the call changes nothing.
        TabStore.getInstance().moveItem(0, 3)
        assertEquals(listOf("a", "b", "c"), tags())
        assertEquals(listOf("a", "b", "c"), stored().map { it.tag })
    }

    @Test
    fun neighbourTagsWrapAroundAndAreNullWithoutANeighbour() {
        val bar = TabFragment()
        store("only")
        // A lone tab has no neighbour: the result is null, never the tab itself.
        assertNull(bar.nextTabTag("only"))
        assertNull(bar.previousTabTag("only"))

        store("b", "c")
        assertEquals("b", bar.nextTabTag("only"))
        // The last tab's next wraps to the first, and the first tab's previous (next line) wraps
        // to the last.
        assertEquals("only", bar.nextTabTag("c"))
        assertEquals("c", bar.previousTabTag("only"))
        assertEquals("only", bar.previousTabTag("b"))
        assertNull(bar.nextTabTag("unknown"))
        assertNull(bar.previousTabTag("unknown"))
    }

    @Test
    fun updateTabWithOnlyAnIconKeepsTheTitleAndUrlAndAPageUpdateIsStored() {
        val activity = startApp()
        val bar = TabFragment.findFragment(activity)!!
        val bing = TabStore.getInstance().items[1]

        // Null title and url mean "keep as is"; only the icon is stored, and Tab.loadIcon reads it
        // back.
        bar.updateTab(bing.tag, null, null, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        assertEquals("Bing", bing.title)
        assertEquals("http://www.bing.com/", bing.url)
        assertNotNull(Tab.loadIcon(activity.applicationContext, bing.tag))

        bar.updateTab(bing.tag, "Bing page", "https://www.bing.com/search?q=x", null)
        val saved = stored().first { it.tag == bing.tag }
        assertEquals("https://www.bing.com/search?q=x", saved.url)
        assertEquals("Bing page", saved.title)
    }

    @Test
    fun insertTabPastTheEndAddsTheTabLast() {
        val bar = TabFragment.findFragment(startApp())!!
        val tab = Tab(url = "https://late.example/")

        // Index 99 is far past the end of the list, yet the tab is expected to be placed last and
        // not rejected.
        bar.adapter.insertTab(tab, 99)
        // Gives the looper 300 ms so the insert's queued work finishes before the checks.
        runLooperUntil(300)
        assertEquals(tab.tag, tags().last())
        assertEquals(tab.tag, stored().last().tag)
    }
}
