/*
 * Tests the search screen opened by the SEARCH action: submitting queries, the search history held
 * in SearchHistoryStore, suggestions filtered as the user types, and the quick-search tiles of a
 * child LinkItemFragment. openSearch waits up to three seconds for suggestion rows, so each test
 * starts from a filled list. A submitted query or URL opens in a new tab, taking the count from
 * four to five, and closes the screen. stored() reads the queries back from the store's shared
 * instance.
 */
package co.bribetix.android.ohajiki.history2

import android.content.ContentValues
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import co.bribetix.android.ohajiki.*
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.database.LinkItemFragment
import co.bribetix.android.ohajiki.lists.ListsSupport
import co.bribetix.android.ohajiki.lists.ListsSupport.loadedUrl
import co.bribetix.android.ohajiki.lists.ListsSupport.rowText
import co.bribetix.android.ohajiki.navigation.SearchEngine
import co.bribetix.android.ohajiki.tab.TabStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

/** The search screen, its search history and the quick-search tiles. */
@RunWith(OhajikiTestRunner::class)
class SearchFragmentTest {

    private fun openSearch(activity: MainActivity): SearchFragment {
        ListsSupport.action(activity, ActionType.SEARCH)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentSearchContainer) as SearchFragment
        // Waits for at least one suggestion row; the tests use them by position.
        runLooperUntil(3000) { suggestions(fragment).childCount > 0 }
        return fragment
    }

    private fun suggestions(fragment: SearchFragment) = fragment.view!!.findViewById<RecyclerView>(R.id.suggestionView)

    private fun box(fragment: SearchFragment) = fragment.view!!.findViewById<SearchView>(R.id.searchView)

    /**
     * Queries in stored form, which here has a space between each character.
     */
    private fun stored() = SearchHistoryStore.getInstance().loadEntries().map { it.query }

    @Test
    fun submitSearchesWithTheDefaultEngineInANewTabAndListsTheQueryNextTime() {
        val activity = startApp()
        // Passing true submits the query as well as setting it.
        box(openSearch(activity)).setQuery("kotlin", true)
        runLooperUntil(1000)

        assertEquals(5, TabStore.getInstance().items.size)
        // The expected URL comes from the engine at the offset saved in AppSettings, so it follows
        // the default engine setting.
        assertEquals(SearchEngine.findByOffset(AppSettings.getSearchEngine()).buildSearchUrl("kotlin"), loadedUrl(activity))
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentSearchContainer))
        // Stored through the app's hidden spacing pattern, which is empty here.
        assertEquals(listOf("k o t l i n"), stored())
        // Opened again within five minutes the box holds the last query; cleared, it lists the history.
        val again = openSearch(activity)
        assertEquals("kotlin", box(again).query.toString())
        // Clearing without submitting brings back the history list.
        box(again).setQuery("", false)
        assertEquals("k o t l i n", rowText(suggestions(again), 0, R.id.textView))
    }

    @Test
    fun typedTextListsMatchingHistoryNewestFirstAndASwipeDeletesAnEntry() {
        val activity = startApp()
        val now = System.currentTimeMillis()
        // Inserted straight into the table, bypassing the spacing applied on submit.
        listOf("apple pie", "banana", "pineapple", "apple tart").forEachIndexed { i, query ->
            SearchHistoryStore.getInstance().database.insert(SearchHistoryDB.tableName, null, ContentValues().apply {
                put(SearchHistoryDB.queryColumn, query)
                // Dates run from now−10000 to now−7000 ms, so "apple pie" is the oldest entry and
                // "apple tart" the newest.
                put(SearchHistoryDB.dateColumn, now - 10000 + i * 1000)
            })
        }
        val fragment = openSearch(activity)
        val rv = suggestions(fragment)
        box(fragment).setQuery("apple", false)
        // Waits until filtering has put the two prefix matches on top.
        runLooperUntil(3000) { rowText(rv, 0, R.id.textView) == "apple tart" && rowText(rv, 1, R.id.textView) == "apple pie" }
        // A match at the start comes before one further in; among equals the newest first; blank filler rows follow.
        assertEquals(listOf("apple tart", "apple pie", "pineapple", ""), (0..3).map { rowText(rv, it, R.id.textView) })

        // Row 1 is "apple pie"; the swipe removes it from both the list and the store.
        ListsSupport.swipe(rv, 1)
        assertEquals(listOf("apple tart", "pineapple"), (0..1).map { rowText(rv, it, R.id.textView) })
        assertEquals(setOf("banana", "pineapple", "apple tart"), stored().toSet())
        // Row 3 is a blank filler row; swiping it deletes nothing, and the store still holds three
        // entries.
        ListsSupport.swipe(rv, 3)
        assertEquals(3, stored().size)
    }

    @Test
    fun aTypedUrlOpensAsItIsAndIsNotRecorded() {
        val activity = startApp()
        // The surrounding spaces are trimmed before the URL opens.
        box(openSearch(activity)).setQuery("  https://example.com/page?x=1  ", true)
        runLooperUntil(1000)
        assertEquals(5, TabStore.getInstance().items.size)
        assertEquals("https://example.com/page?x=1", loadedUrl(activity))
        // A URL leaves the history empty.
        assertEquals(listOf<String>(), stored())
    }

    @Test
    fun aQuickSearchTileSearchesWithItsOwnUrlTemplate() {
        val activity = startApp()
        // Without the seeded engines there would be no tiles to tap.
        ListsSupport.awaitSeededEngines()
        val fragment = openSearch(activity)
        // Typed but not submitted; the tile takes the box's text as its query.
        box(fragment).setQuery("cats", false)
        // The tiles are a LinkItemFragment placed in the container R.id.rv, whose own list also
        // has the id R.id.rv.
        val tiles = (fragment.childFragmentManager.findFragmentById(R.id.rv) as LinkItemFragment).view!!.findViewById<RecyclerView>(R.id.rv)
        // YouTube is the first tile because it is first in the seeded order.
        assertEquals("YouTube", rowText(tiles, 0, R.id.titleView))

        ListsSupport.holder(tiles, 0).itemView.performClick()
        runLooperUntil(1000)
        assertEquals(5, TabStore.getInstance().items.size)
        // The query replaces _Q_ in the YouTube template.
        assertEquals("https://www.youtube.com/results?search_query=cats", loadedUrl(activity))
        // A tile search is recorded in the same spaced form as a typed one.
        assertEquals(listOf("c a t s"), stored())
    }
}
