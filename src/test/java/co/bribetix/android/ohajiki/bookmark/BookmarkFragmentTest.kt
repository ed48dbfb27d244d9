/*
 * Drives the bookmark panel through MainActivity. Each test starts the app, opens the panel with a
 * circle action and acts on rows through ListsSupport. It then checks both the rows as shown, read
 * from BookmarkManager's in-memory list, and what loadBookmarks reads from storage. open waits
 * until rows are laid out and close taps outside the panel, so closing and reopening is how
 * persistence is checked. The seeded list is the row order on a fresh start, with every seeded
 * folder shown open.
 */
package co.bribetix.android.ohajiki.bookmark

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import co.bribetix.android.ohajiki.*
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.lists.ListsSupport
import co.bribetix.android.ohajiki.lists.ListsSupport.current
import co.bribetix.android.ohajiki.lists.ListsSupport.loadedUrl
import co.bribetix.android.ohajiki.tab.TabStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

/** The bookmark panel (BOOKMARK, ADD_BOOKMARK). */
@RunWith(OhajikiTestRunner::class)
class BookmarkFragmentTest {

    /**
     * Each folder list starts with the folder's own title, then its children in shown order, so
     * seeded is Google followed by three open folders: 1 + 6 + 7 + 8 = 22 rows.
     */
    private val search = listOf("Search", "Bing", "DuckDuckGo", "Wikipedia", "Citysearch", "Engadget")
    private val news = listOf("News", "BBC News", "The Japan Times", "Reddit", "Hacker News", "CNN", "New York Times")
    private val etc = listOf("etc", "Amazon com", "Yelp", "Kickstarter", "Entertainment", "YouTube", "Vimeo", "SoraNews24")
    private val seeded = listOf("Google") + search + news + etc

    /**
     * Null while the panel is closed, which close and the first test wait for.
     */
    private fun container(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragmentBookmarkContainer)

    /**
     * Waits up to two seconds for the list to lay out a first child, so callers can look rows up
     * by position at once.
     */
    private fun open(activity: MainActivity, type: ActionType = ActionType.BOOKMARK): RecyclerView {
        ListsSupport.action(activity, type)
        val rv = container(activity)!!.view!!.findViewById<RecyclerView>(R.id.rv)
        runLooperUntil(2000) { rv.childCount > 0 }
        return rv
    }

    /** A tap outside the panel closes it. */
    private fun close(activity: MainActivity) {
        container(activity)!!.view!!.findViewById<View>(R.id.wrapper).performClick()
        runLooperUntil(2000) { container(activity) == null }
    }

    /**
     * The rows as shown, which leave out the children of a closed folder; stored reads storage
     * instead.
     */
    private fun rows() = BookmarkManager.obtain().bookmarks.map { it.title }

    /**
     * Assumes adapter positions follow the order of rows(), so a title's index there is its
     * holder's position.
     */
    private fun row(rv: RecyclerView, title: String) = ListsSupport.holder(rv, rows().indexOf(title)).itemView

    /**
     * single fails the test when no stored bookmark, or more than one, has this title.
     */
    private fun stored(title: String) = BookmarkManager.obtain().loadBookmarks().single { it.title == title }

    private fun button(activity: MainActivity, id: Int) = container(activity)!!.view!!.findViewById<View>(id)

    /**
     * The dialog is found by its fragment tag. The URL field is only set when url is given, so a
     * rename keeps the prefilled URL. After Done, half a second of looper lets the store and the
     * list update.
     */
    private fun fillDialog(activity: MainActivity, tag: String, name: String, url: String? = null) {
        val dialog = ListsSupport.dialog(activity, tag)
        dialog.findViewById<EditText>(R.id.inputName).setText(name)
        if (url != null) dialog.findViewById<EditText>(R.id.inputUrl).setText(url)
        dialog.findViewById<View>(R.id.buttonDone).performClick()
        runLooperUntil(500)
    }

    @Test
    fun theSeededFoldersShowCloseAndOpenAndABookmarkOpensInANewTab() {
        val activity = startApp()
        val rv = open(activity)
        assertEquals(seeded, rows())
        assertEquals("Search", ListsSupport.rowText(rv, 1, R.id.titleView))

        // Tapping an open folder closes it. Its six children leave the list, its stored kind turns
        // to 9 and the adapter count follows the shorter list. A second tap brings back kind 8 and
        // all 22 rows.
        ListsSupport.tap(row(rv, "Search"))
        assertEquals(listOf("Google", "Search") + news + etc, rows())
        assertEquals(listOf(9, rows().size), listOf(stored("Search").kind, rv.adapter!!.itemCount))
        ListsSupport.tap(row(rv, "Search"))
        assertEquals(seeded, rows())
        assertEquals(8, stored("Search").kind)

        // A plain bookmark opens in a new tab, so the four tabs of a fresh start become five, and
        // the panel then closes itself.
        ListsSupport.tap(row(rv, "Google"))
        assertEquals(5, TabStore.getInstance().items.size)
        assertEquals("https://www.google.com", loadedUrl(activity))
        runLooperUntil(1000) { container(activity) == null }
        assertNull(container(activity))
        // Seeded once only.
        open(activity)
        // Storage still holds 22 bookmarks after a second open.
        assertEquals(seeded.size, BookmarkManager.obtain().loadBookmarks().size)
    }

    @Test
    fun aBookmarkletRunsInTheCurrentPage() {
        val activity = startApp()
        // Kind 1 with a javascript URL runs in the current tab instead of a new one, so the tab
        // count and the current page stay the same.
        BookmarkManager.obtain().addBookmark(Bookmark(title = "Script", kind = 1, url = "javascript:void(0)", order = 9000.0))
        val rv = open(activity)
        val page = current(activity)

        ListsSupport.tap(row(rv, "Script"))
        assertEquals(4, TabStore.getInstance().items.size)
        assertEquals(page, current(activity))
        assertEquals("javascript:void(0)", loadedUrl(activity))
    }

    @Test
    fun addBookmarkPrefillsTheCurrentPageAndAddsAndEditsSurviveReopening() {
        val activity = startApp()
        val page = current(activity)

        // The add dialog opens prefilled with the current page's title and its URL passed through
        // toValidUrl. Only the name is changed, so that URL is what gets stored.
        open(activity, ActionType.ADD_BOOKMARK)
        val add = ListsSupport.dialog(activity, "bookmarkDialogAdd")
        assertEquals(page.title, add.findViewById<EditText>(R.id.inputName).text.toString())
        assertEquals(page.url.toValidUrl(), add.findViewById<EditText>(R.id.inputUrl).text.toString())
        fillDialog(activity, "bookmarkDialogAdd", "Added page")

        // The folder button reuses the add dialog's tag with the URL field hidden, and the entry
        // is stored as kind 8, an open folder.
        button(activity, R.id.buttonAddFolder).performClick()
        assertEquals(View.GONE, ListsSupport.dialog(activity, "bookmarkDialogAdd").findViewById<View>(R.id.inputUrl).visibility)
        fillDialog(activity, "bookmarkDialogAdd", "Work")

        // In edit mode a row tap opens the edit dialog instead of a tab, so the tab count stays at
        // four.
        button(activity, R.id.buttonEdit).performClick()
        ListsSupport.tap(row(container(activity)!!.view!!.findViewById(R.id.rv), "Google"))
        assertEquals("Google", ListsSupport.dialog(activity, "bookmarkDialogEdit").findViewById<EditText>(R.id.inputName).text.toString())
        fillDialog(activity, "bookmarkDialogEdit", "Google Search", "https://google.example/ncr")
        assertEquals(4, TabStore.getInstance().items.size)

        close(activity)
        open(activity)
        // After reopening, the renamed bookmark keeps Google's place, and the new entries follow
        // the seeded ones in the order they were added.
        assertEquals(listOf("Google Search") + seeded.drop(1) + "Added page" + "Work", rows())
        assertEquals("https://google.example/ncr", stored("Google Search").url)
        assertEquals(page.url.toValidUrl(), stored("Added page").url)
        assertEquals(0, stored("Added page").kind)
        assertEquals(8, stored("Work").kind)
    }

    @Test
    fun deletingAFolderAfterConfirmingTakesEverythingItHolds() {
        val activity = startApp()
        val rv = open(activity)
        // etc sits at index 1 + 6 + 7 = 14. Refusing the confirmation keeps all 22 stored.
        // Confirming removes the folder and its seven children, eight in all, leaving 14 rows both
        // shown and stored.
        val at = rows().indexOf("etc")

        ListsSupport.swipe(rv, at)
        ListsSupport.confirm(ok = false)
        assertEquals(seeded.size, BookmarkManager.obtain().loadBookmarks().size)

        ListsSupport.swipe(rv, at)
        ListsSupport.confirm(ok = true)
        assertEquals(seeded - etc, rows())
        assertEquals((seeded - etc).toSet(), BookmarkManager.obtain().loadBookmarks().map { it.title }.toSet())
        assertEquals(rows().size, rv.adapter!!.itemCount)
    }

    @Test
    fun dragRulesMoveIntoAnOpenFolderToTheTopLevelAndNotIntoItself() {
        val activity = startApp()
        val rv = open(activity)
        // Search is closed first, so its children are out of the list, and edit mode is turned on
        // for dragging; newsRows is what follows News once Google has moved into it.
        ListsSupport.tap(row(rv, "Search"))
        button(activity, R.id.buttonEdit).performClick()
        val newsRows = listOf("Google") + news.drop(1) + etc

        // An open folder dropped among its own children stays where it was.
        ListsSupport.drag(rv, rows().indexOf("News"), rows().indexOf("CNN"))
        assertEquals(listOf("Google", "Search") + news + etc, rows())

        // Dropped just below an open folder's row: becomes that folder's first child.
        ListsSupport.drag(rv, rows().indexOf("Google"), rows().indexOf("News"))
        assertEquals(listOf("Search", "News") + newsRows, rows())
        // The move into the folder shows up as Google's stored parent becoming News's tag.
        assertEquals(stored("News").tag, stored("Google").parent)

        // Dropped at the very top: leaves its folder.
        ListsSupport.drag(rv, rows().indexOf("BBC News"), 0)
        // Closing and reopening rebuilds the rows, so the last move must have been saved; an empty
        // parent tag marks the top level.
        close(activity)
        open(activity)
        assertEquals(listOf("BBC News", "Search", "News") + newsRows.minus("BBC News"), rows())
        assertEquals("", stored("BBC News").parent)
        assertEquals(stored("News").tag, stored("Google").parent)
    }
}
