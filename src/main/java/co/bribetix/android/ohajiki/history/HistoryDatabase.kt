/*
 * Wraps one writable SQLite database of history rows as a lazily created singleton. getInstance
 * builds it from appContext, so appContext must be set before the first call. The all getter reads
 * every row into HistoryItem objects, clearAll empties the table, and toContentValues writes the
 * same column layout that all reads back.
 */
package co.bribetix.android.ohajiki.history

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory

import co.bribetix.android.ohajiki.generateUuid

import java.util.Date

class HistoryDatabase(context: Context) {
    companion object {
        private val TAG = String.generateUuid()
        lateinit var appContext: Context
        private var instance: HistoryDatabase? = null
        /**
         * Creates the instance on the first call and returns that same one afterwards; fails if
         * appContext is still unset.
         */
        fun getInstance(): HistoryDatabase {
            if (instance == null) {
                instance = HistoryDatabase(appContext)
            }
            return instance!!
        }
        /**
         * Stores date.time in milliseconds under columnThumbnail and the thumbnail bytes under
         * columnDate; the all getter reads the same columns the same way, so the two mappings must
         * change together.
         */
        fun toContentValues(item: HistoryItem) = ContentValues().apply {
            put(HistoryContract.columnTag, item.tag)
            put(HistoryContract.columnTitle, item.title)
            put(HistoryContract.columnUrl, item.url)
            put(HistoryContract.columnThumbnail, item.date.time)
            put(HistoryContract.columnDate, item.thumbnail)
        }
    }
    /**
     * Opened once, when the instance is built, and kept for its lifetime.
     */
    val database: SQLiteDatabase = HistoryContract.HistoryDbHelper(context).writableDatabase

    val all: List<HistoryItem>
        get() {
            val list = mutableListOf<HistoryItem>()
            // Fetches every column of every row with no filter or ordering, so list order is
            // whatever the table returns.
            val cursor = database.query(HistoryContract.tableName, null, null, null, null, null, null)
            HistoryContract.HistoryCursor(cursor).use { cursor ->
                cursor.moveToFirst()
                // On an empty table moveToFirst leaves the cursor after the last row, so the loop
                // never runs and an empty list is returned; use closes the cursor whether the loop
                // ends or throws.
                while (!cursor.isAfterLast) {
                    val tag = cursor.getString(cursor.getColumnIndex(HistoryContract.columnTag))
                    val title = cursor.getString(cursor.getColumnIndex(HistoryContract.columnTitle))
                    val url = cursor.getString(cursor.getColumnIndex(HistoryContract.columnUrl))
                    val date = cursor.getLong(cursor.getColumnIndex(HistoryContract.columnThumbnail))
                            .let { Date(it) }
                    val thumbnail = cursor
                            .getBlob(cursor.getColumnIndex(HistoryContract.columnDate))
                    val item = HistoryItem(tag, title, url, date).apply {
                        // A blob that fails to decode is dropped: thumbnail goes back to null and
                        // bitmap stays null. SaveThumbnailTask starts only for decoded bitmaps.
                        if (thumbnail != null) {
                            this.thumbnail = thumbnail
                            val bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size)
                            this.bitmap = bitmap
                            if (bitmap != null) {
                                SaveThumbnailTask(bitmap).execute()
                            } else {
                                this.thumbnail = null
                            }
                        }
                    }
                    list.add(item)
                    cursor.moveToNext()
                }
            }
            return list
        }

    /**
     * A null where clause deletes every row in the table.
     */
    fun clearAll() = database.delete(HistoryContract.tableName, null, null)


}
