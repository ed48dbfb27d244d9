/*
 * Tests the quick-search engine editor in EditLinkItemActivity: adding, editing, deleting after a
 * swipe, and reordering by drag. openEditor waits for the seeded engines before building the
 * activity, then waits for rows, so tests can look up rows by position. Each check reads the items
 * back through a new LinkItemDatabase, which reads its file, so what is asserted is what was
 * persisted and not only what is held in memory.
 */
package co.bribetix.android.ohajiki.editlink

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.activity.EditLinkItemActivity
import co.bribetix.android.ohajiki.database.LinkItemDatabase
import co.bribetix.android.ohajiki.lists.ListsSupport
import co.bribetix.android.ohajiki.lists.ListsSupport.rowText
import co.bribetix.android.ohajiki.runLooperUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Settings > edit quick-search engines (EditLinkItemActivity). */
@RunWith(OhajikiTestRunner::class)
class EditLinkFragmentTest {

    /**
     * The titles in their seeded order; each expected list below is built from this one.
     */
    private val seeded = listOf("YouTube", "Image", "Bing", "DuckDuckGo", "Flickr", "Dictionary", "reddit", "Urban",
            "Wikipedia", "Yahoo", "Amazon com")
    private lateinit var activity: FragmentActivity
    /**
     * A getter, so each read looks up the list in whichever activity openEditor built last.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv)

    private fun openEditor() {
        // Opening the editor before the seed finishes could show a partial list and shift every
        // position the tests use.
        ListsSupport.awaitSeededEngines()
        activity = Robolectric.buildActivity(EditLinkItemActivity::class.java).setup().get()
        // Returns once at least one row is laid out, so holders can be looked up by position.
        runLooperUntil(2000) { list.childCount > 0 }
    }

    /** The items as a new store reads them back from its file. */
    private fun reloaded() = LinkItemDatabase(activity.application).items

    /**
     * Finds the dialog by its fragment tag, fills both fields and presses OK; the 500 ms loop lets
     * the save and the list refresh run before the next step.
     */
    private fun fill(tag: String, title: String, url: String) {
        val dialog = ListsSupport.dialog(activity, tag)
        dialog.findViewById<EditText>(R.id.inputTitle).setText(title)
        dialog.findViewById<EditText>(R.id.inputUrl).setText(url)
        dialog.findViewById<android.view.View>(R.id.buttonOk).performClick()
        runLooperUntil(500)
    }

    @Test
    fun anAddedAndAnEditedItemSurviveAReload() {
        openEditor()
        activity.findViewById<android.view.View>(R.id.buttonAdd).performClick()
        // The title is only spaces and a newline, which the check below expects to be stored as
        // "no title".
        fill("EzCNVPLZJPdj6GUmQwsYkPka", " \n ", "https://example.com/?s=_Q_")
        // Tapping row 0 opens the edit dialog under the second tag, prefilled with the YouTube
        // URL.
        ListsSupport.holder(list, 0).itemView.performClick()
        assertEquals("https://www.youtube.com/results?search_query=_Q_",
                ListsSupport.dialog(activity, "P8VtugRBMuvsimJHyWfMPhZQ").findViewById<EditText>(R.id.inputUrl).text.toString())
        fill("P8VtugRBMuvsimJHyWfMPhZQ", "Videos", "https://videos.example/?q=_Q_")

        // A blank title is saved as "no title"; the new item goes last.
        val items = reloaded()
        // Videos takes YouTube's place at index 0, the ten others keep theirs, and the new item is
        // twelfth, so its row is 11.
        assertEquals(listOf("Videos") + seeded.drop(1) + "no title", items.map { it.title })
        assertEquals("https://videos.example/?q=_Q_", items.first().url)
        assertEquals("https://example.com/?s=_Q_", items.last().url)
        assertEquals("Videos", rowText(list, 0, R.id.titleTextView))
        assertEquals("no title", rowText(list, 11, R.id.titleTextView))
    }

    @Test
    fun aSwipedItemIsDeletedOnlyAfterConfirming() {
        openEditor()
        // Row 1 is Image; after cancelling, the file still holds all eleven titles.
        ListsSupport.swipe(list, 1)
        ListsSupport.confirm(ok = false)
        assertEquals(seeded, reloaded().map { it.title })

        ListsSupport.swipe(list, 1)
        ListsSupport.confirm(ok = true)
        assertEquals(seeded - "Image", reloaded().map { it.title })
        // Both the file and the shared instance are checked, so neither can keep the deleted item.
        assertEquals(seeded - "Image", LinkItemDatabase.getInstance().items.map { it.title })
    }

    @Test
    fun aDraggedItemKeepsItsNewPlace() {
        openEditor()
        // Down: lands after the row it was dropped on.
        ListsSupport.drag(list, 0, 2)
        // Moving YouTube from position 0 to 2 turns [YouTube, Image, Bing, …] into [Image, Bing,
        // YouTube, …].
        assertEquals(listOf("Image", "Bing", "YouTube") + seeded.drop(3), reloaded().map { it.title })
        // Up to the top; the orders are then renumbered one apart.
        ListsSupport.drag(list, 3, 0)
        // DuckDuckGo moves from position 3 to 0, and the three rows above it each move down one.
        assertEquals(listOf("DuckDuckGo", "Image", "Bing", "YouTube") + seeded.drop(4), reloaded().map { it.title })
        // With eleven items the orders are 10000.0, 10001.0 and so on up to 10010.0.
        assertEquals((0 until 11).map { 10000.0 + it }, reloaded().map { it.order })
    }
}
