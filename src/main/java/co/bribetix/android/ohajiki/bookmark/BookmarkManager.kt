/*
 * Mirrors bookmarks between an in-memory list and the SQLite table from BookmarkDB through a
 * singleton reached by obtain(), which needs appContext assigned first. Adds and updates write to
 * the list and the table directly. buildTree and removeBookmark fill snapshot with every stored
 * row, walk parent tags depth-first to flatten the tree, then clear snapshot. removeBookmark
 * finishes by rebuilding the list and renumbering every order.
 */
package co.bribetix.android.ohajiki.bookmark

import android.content.ContentValues
import android.content.Context
import co.bribetix.android.ohajiki.generateUuid
import java.util.Date

class BookmarkManager(context: Context) {

    companion object {
        private val TAG = String.generateUuid()

        var instance: BookmarkManager? = null

        lateinit var appContext: Context

        /**
         * Creates the manager from appContext on the first call, which throws if appContext was
         * never assigned, and returns the same instance afterwards.
         */
        fun obtain(): BookmarkManager {
            if (instance == null) {
                instance = BookmarkManager(appContext)
            }
            return instance!!
        }

        /**
         * Dates are stored as epoch milliseconds, and loadBookmarks reads them back the same way.
         */
        fun toContentValues(item: Bookmark): ContentValues {
            val values = ContentValues()
            values.put(BookmarkDB.columnTag, item.tag)
            values.put(BookmarkDB.columnTitle, item.title)
            values.put(BookmarkDB.columnKind, item.kind)
            values.put(BookmarkDB.columnUrl, item.url)
            values.put(BookmarkDB.columnParent, item.parent)
            values.put(BookmarkDB.columnDateCreated, item.dateCreated.time)
            values.put(BookmarkDB.columnDateModified, item.dateModified.time)
            values.put(BookmarkDB.columnOrder, item.order)
            return values
        }
    }

    val database = BookmarkDB.DataOpenHelper(context = context).writableDatabase
    var bookmarks = mutableListOf<Bookmark>()
    /**
     * Holds all stored rows only while buildTree or removeBookmark runs; the recursive helpers
     * read children from it.
     */
    private var snapshot: List<Bookmark> = emptyList()

    /**
     * Reads every row in table order into a new list without touching bookmarks. On an empty table
     * the cursor is already after the last row, so the list comes back empty, and use closes the
     * cursor.
     */
    fun loadBookmarks(): List<Bookmark> {
        val bookmarks = mutableListOf<Bookmark>()
        val cursor = database.query(BookmarkDB.tableName, null, null, null, null, null, null)
        val bookmarkC = BookmarkDB.BookmarkCursor(cursor = cursor)
        bookmarkC.use {
            it.moveToFirst()
            while (!it.isAfterLast) {
                var i = it.getColumnIndex(BookmarkDB.columnTag)
                val tag = it.getString(i)

                i = it.getColumnIndex(BookmarkDB.columnTitle)
                val title = it.getString(i)

                i = it.getColumnIndex(BookmarkDB.columnKind)
                val kind = it.getInt(i)

                i = it.getColumnIndex(BookmarkDB.columnUrl)
                val url = it.getString(i)

                i = it.getColumnIndex(BookmarkDB.columnParent)
                val parent = it.getString(i)

                i = it.getColumnIndex(BookmarkDB.columnDateCreated)
                val dateCreated = Date(it.getLong(i))

                i = it.getColumnIndex(BookmarkDB.columnDateModified)
                val dateModified = Date(it.getLong(i))

                i = it.getColumnIndex(BookmarkDB.columnOrder)
                val order = it.getDouble(i)

                val b = Bookmark(tag = tag, title = title, kind = kind, url = url,
                    parent = parent, dateCreated = dateCreated, dateModified = dateModified, order = order)
                bookmarks.add(b)

                it.moveToNext()
            }
        }
        return bookmarks
    }

    fun addBookmark(item: Bookmark) {
        bookmarks.add(item)
        database.insert(BookmarkDB.tableName, null, toContentValues(item))
    }

    /**
     * Rewrites every row whose tag matches and changes nothing in the in-memory list.
     */
    fun updateBookmark(item: Bookmark) {
        database.update(BookmarkDB.tableName, toContentValues(item),
            "${BookmarkDB.columnTag} = ?",
            arrayOf(item.tag)
        )
    }

    /**
     * Roots are taken from target, but children come from the stored rows. Example: roots A
     * (10001) and F of kind 8 (10002), with stored children of F B (order 5) and C (order 3),
     * yield A, F, C, B.
     */
    fun buildTree(target: List<Bookmark>): List<Bookmark> {
        snapshot = loadBookmarks()
        val parents = target.filter { it.parent.isEmpty() }
            .sortedWith(PositionComparatorA())
        val tree = ArrayList(appendChildren(parents))
        snapshot = emptyList()
        return tree
    }

    /**
     * Only items of kind 8 are expanded, and each expansion recurses, so nested children follow
     * their parent depth-first.
     */
    private fun appendChildren(parents: List<Bookmark>): List<Bookmark> {
        var parents = parents.toMutableList()
        // Walk from the end so inserted children don't shift the indices still to visit
        parents.withIndex().reversed().forEach { (i, parent) ->
            if (parent.kind == 8) {
                val children = snapshot.filter {
                    it.parent == parent.tag
                }.sortedWith(PositionComparatorD())
                parents.addAll(i + 1, appendChildren(children))
            }
        }
        return parents
    }

    /**
     * Deletes every descendant of tag, removing each from the table and from bookmarks, which
     * matches by tag through Bookmark.equals.
     */
    fun removeBookmark(tag: String) {
        snapshot = loadBookmarks()
        val children = snapshot.filter { it.parent == tag }
            .sortedWith(PositionComparatorB())
        val descendants = ArrayList(collectDescendants(children))
        snapshot = emptyList()
        descendants.forEach {
            database.delete(BookmarkDB.tableName,
                "${BookmarkDB.columnTag} = ?",
                arrayOf(it.tag))
            this.bookmarks.remove(it)
        }
        // buildTree reloads rows after the deletions, so removed rows cannot come back as
        // children.
        this.bookmarks = this.buildTree(this.bookmarks).toMutableList()
        this.renumberAll()
    }

    /**
     * Works like appendChildren, but expands items of kind 8 or 9.
     */
    private fun collectDescendants(parents: List<Bookmark>): List<Bookmark> {
        var parents = parents.toMutableList()
        // Walk from the end so inserted children don't shift the indices still to visit
        parents.withIndex().reversed().forEach { (i, parent) ->
            if (parent.kind == 8 || parent.kind == 9) {
                val children = snapshot.filter {
                    it.parent == parent.tag
                }.sortedWith(PositionComparatorC())
                parents.addAll(i + 1, collectDescendants(children))
            }
        }
        return parents
    }

    /**
     * Assigns orders 10000.0, 10001.0 and so on by list position, so three items get 10000, 10001
     * and 10002, then writes each row back.
     */
    fun renumberAll() {
        var i = 10000.0
        this.bookmarks.forEach {
            it.order = i
            i += 1.0
        }
        this.bookmarks.forEach {
            this.updateBookmark(it)
        }
    }
}
