/*
 * Checks BookmarkManager directly, without the panel. Bookmarks stored out of order are turned by
 * buildTree into the visible list, and removeBookmark on the two folders clears everything beneath
 * them, after which the rest is renumbered.
 */
package co.bribetix.android.ohajiki.bookmark

import co.bribetix.android.ohajiki.OhajikiTestRunner
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

/** BookmarkManager's rules: the bookmark tree and removing what a folder holds. */
@RunWith(OhajikiTestRunner::class)
class BookmarkManagerTest {

    @Test
    fun theTreeFollowsOrderAndOpenFoldersAndRemovingAFolderTakesAllItHolds() {
        val manager = BookmarkManager.obtain()
        // A top-level entry gets an empty parent tag; each call stores at once and returns the
        // bookmark so later ones can nest under it.
        fun add(title: String, order: Double, kind: Int = 0, parent: Bookmark? = null) =
                Bookmark(title = title, kind = kind, parent = parent?.tag ?: "", order = order).also { manager.addBookmark(it) }
        // Stored out of order on purpose.
        val top = add("top", 3.0)
        val open = add("open", 1.0, kind = 8)
        add("second", 2.5, parent = open)
        add("first", 2.0, parent = open)
        val closed = add("closed", 4.0, kind = 9)
        add("hidden", 5.0, parent = closed)
        val deep = add("deep", 0.5, parent = add("inner", 2.7, kind = 8, parent = open))

        // order ranks only among siblings: deep's 0.5 still lands under inner at 2.7. Children of
        // kind 8 follow their folder, while hidden stays out under kind 9.
        manager.bookmarks = manager.buildTree(manager.loadBookmarks()).toMutableList()
        assertEquals(listOf("open", "first", "second", "inner", "deep", "top", "closed"), manager.bookmarks.map { it.title })
        assertTrue(deep.isChildOf(manager.bookmarks, open.tag))
        assertFalse(top.isChildOf(manager.bookmarks, open.tag))

        // Afterwards only open, top and closed are left, numbered 10000, 10001 and 10002 in tree
        // order.
        manager.removeBookmark(open.tag)
        manager.removeBookmark(closed.tag)
        // What is left is renumbered in tree order.
        val left = manager.loadBookmarks().sortedBy { it.order }
        assertEquals(listOf("open", "top", "closed"), left.map { it.title })
        assertEquals(listOf(10000.0, 10001.0, 10002.0), left.map { it.order })
    }
}
