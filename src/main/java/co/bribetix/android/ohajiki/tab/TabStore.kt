/*
 * Keeps the browser tabs in an SQLite table and mirrors them in the in-memory list items, which is
 * loaded once and sorted by the order field when the store is built. Each add, update, delete and
 * move writes to the database and then changes the list so the two stay aligned. Moves place an
 * item between its neighbours by giving it a fractional order, then renumber every tab with
 * consecutive values. Deleting a tab also removes its icon file on a background task.
 */
package co.bribetix.android.ohajiki.tab

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import co.bribetix.android.ohajiki.deleteInternalFile
import co.bribetix.android.ohajiki.generateUuid
import java.util.Date

class TabStore(context: Context) {
    companion object {
        private var instance: TabStore? = null
        private val directoryName = String.generateUuid()
        lateinit var appContext: Context

        /**
         * Creates the single store lazily, so appContext must be assigned before the first call or
         * the lateinit access throws.
         */
        fun getInstance(): TabStore {
            if (instance == null) {
                instance = TabStore(appContext)
            }

            return instance!!
        }

        /**
         * Maps a tab to a database row, storing the date as epoch milliseconds so loadItems can
         * rebuild it with Date(long).
         */
        fun toContentValues(item: Tab): ContentValues {
            return with(item) {
                ContentValues().apply {
                    put(TabDB.tagColumn, tag)
                    put(TabDB.titleColumn, title)
                    put(TabDB.urlColumn, url)
                    put(TabDB.dateColumn, date.time)
                    put(TabDB.orderColumn, order)
                }
            }
        }
    }

    private val database: SQLiteDatabase
    var items: MutableList<Tab> = mutableListOf()

    init {
        val dbHelper = TabDB.DataOpenHandler(context)
        database = dbHelper.writableDatabase
        items = loadItems().sortedBy { it.order }.toMutableList()
    }

    private class IconDeleteTask(private val tag: String) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            appContext.deleteInternalFile(Tab.iconDirectory, "${tag}.png")

            return null
        }

        override fun onPostExecute(result: Void?) {
        }
    }

    /**
     * Reads every row of the table through a closeable cursor and looks columns up by name; an
     * empty table gives an empty list.
     */
    private fun loadItems(): List<Tab> {
        val tempItems = mutableListOf<Tab>()
        val cursor = database.query(TabDB.tableName, null, null, null, null, null, null)
        TabDB.CloseableCursor(cursor).
                use {
                    it.moveToFirst()
                    while (!it.isAfterLast) {
                        val tag = it.getString(it.getColumnIndex(TabDB.tagColumn))
                        val title = it.getString(it.getColumnIndex(TabDB.titleColumn))
                        val url = it.getString(it.getColumnIndex(TabDB.urlColumn))
                        val date = Date(it.getLong(it.getColumnIndex(TabDB.dateColumn)))
                        val order = it.getDouble(it.getColumnIndex(TabDB.orderColumn))

                        tempItems.add(Tab(tag, title, url, date, order))

                        it.moveToNext()
                    }
                }

        return tempItems
    }

    fun findByTag(tag: String): Tab? {
        for (item in items) {
            if (item.tag == tag) {
                return item
            }
        }

        return null
    }

    /**
     * The row is deleted even when no tab in the list has the tag, but the icon task only starts
     * when a matching tab is found.
     */
    fun deleteByTag(tag: String) {
        database.delete(TabDB.tableName, "${TabDB.tagColumn} = ?", arrayOf(tag))

        for (item in items) {
            if (item.tag == tag) {
                items.remove(item)
                IconDeleteTask(tag).execute()
                // Leaving the loop right after remove keeps the iterator from being advanced over
                // the changed list.
                break
            }
        }
    }

    fun addItem(item: Tab) {
        database.insert(TabDB.tableName, null, toContentValues(item))

        items.add(item)
    }

    /**
     * Writes the row that has the same tag and leaves the items list as it is.
     */
    fun updateItem(item: Tab) {
        val values = toContentValues(item)
        database.update(
                TabDB.tableName,
                values,
                "${TabDB.tagColumn} = ?",
            arrayOf(item.tag))
    }

    /**
     * With orders 10000, 10001, 10002, moving index 0 to 1 gives the first tab (10001 + 10002) / 2
     * = 10001.5, so sorting puts it second.
     */
    fun moveItem(from: Int, to: Int) {
        if (items.size < 2 || to >= items.size || from == to) {
            return
        }

        // The moved item gets an order between its new neighbours (or just past the end)
        val fromItem = items[from]
        if (from < to) {
            val toItem = items[to]
            fromItem.order = if (items.size - 1 == to) {
                toItem.order + 1
            } else {
                val nextItem = items[to + 1]
                (nextItem.order + toItem.order) / 2
            }
        } else {
            if (to == 0) {
                val toItem = items[to]
                fromItem.order = toItem.order - 1
            } else {
                val toItem = items[to - 1]
                val nextItem = items[to]
                fromItem.order = (nextItem.order + toItem.order) / 2
            }
        }

        updateItem(fromItem)

        items.sortBy { it.order }

        resetPositions()
    }

    /**
     * Numbers the tabs 10000, 10001, … in list order and saves each one, so later midpoints never
     * fall on an existing value.
     */
    fun resetPositions() {
        var score = 10000.0
        for (item in items) {
            item.order = score
            score++
        }

        for (item in items) {
            updateItem(item)
        }
    }
}
