/*
 * Keeps search history in SQLite behind one lazily created instance, which getInstance builds from
 * appContext, so appContext must be set first. loadEntries reads all rows into a new list, while
 * removeEntry acts only when the query is in the in-memory entries list.
 */
package co.bribetix.android.ohajiki.history2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import co.bribetix.android.ohajiki.generateUuid
import java.util.Date

class SearchHistoryStore(context: Context) {

    companion object {
        private var instance: SearchHistoryStore? = null

        fun getInstance(): SearchHistoryStore {
            if (instance == null) {
                instance = SearchHistoryStore(appContext)
            }
            return instance!!
        }

        lateinit var appContext: Context

        private val tag = String.generateUuid()
    }

    var entries: MutableList<SearchHistory> = mutableListOf()

    val database: SQLiteDatabase

    init {
        val helper = SearchHistoryDB.SearchHistoryOpenHelper(context)
        // Opening the writable database here creates the file and table on first use, through the
        // helper's onCreate.
        database = helper.writableDatabase
    }

    fun loadEntries(): List<SearchHistory> {
        val entries = mutableListOf<SearchHistory>()

        val cursor = database.query(SearchHistoryDB.tableName, null, null, null, null, null, null)
        SearchHistoryDB.SearchHistoryCursor(cursor).use {
            // On an empty table the cursor starts after the last row, so nothing is added.
            it.moveToFirst()
            while (!it.isAfterLast) {
                val query = it.getString(it.getColumnIndex(SearchHistoryDB.queryColumn))
                val dateLong = it.getLong(it.getColumnIndex(SearchHistoryDB.dateColumn))
                val date = Date(dateLong)
                entries.add(SearchHistory(query, date))
                it.moveToNext()
            }
        }
        return entries
    }

    fun removeEntry(query: String) {
        entries.find { it.query == query }?.let {
            // Deletes every row with this query text, duplicates included, though only one
            // matching list item is removed.
            database.delete(SearchHistoryDB.tableName,
                    "${SearchHistoryDB.queryColumn} = ?",
                    listOf(query).toTypedArray())
            entries.remove(it)
        }
    }

    class DateDescendingComparator : Comparator<SearchHistory> {
        override fun compare(o1: SearchHistory, o2: SearchHistory): Int = o2.date.compareTo(o1.date)
    }
}
