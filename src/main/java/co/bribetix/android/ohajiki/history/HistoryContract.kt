/*
 * Holds the table, column and database names and the schema version for the history store, and
 * creates the table when SQLite first opens the database. The names are kept as Base64 text and
 * decoded when the companion initializes.
 */
package co.bribetix.android.ohajiki.history

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import co.bribetix.android.ohajiki.decodeBase64Utf8

class HistoryContract {
    companion object {
        val tableName = decodeBase64Utf8("aGlzdG9yeQ==")
        val columnTag = decodeBase64Utf8("dGFn")
        val columnTitle = decodeBase64Utf8("dGl0bGU=")
        val columnUrl = decodeBase64Utf8("dXJs")
        val columnThumbnail = decodeBase64Utf8("dGh1bWJuYWls")
        val columnDate = decodeBase64Utf8("dmlzaXRlZA==")
        val databaseName = decodeBase64Utf8("aGlzdG9yeS5kYg==")
        /**
         * Read when a HistoryDbHelper is constructed, so changing it afterwards doesn't affect
         * helpers that already exist.
         */
        var databaseVersion = 1
    }

    class HistoryCursor(cursor: Cursor) : CursorWrapper(cursor)

    class HistoryDbHelper(context: Context) :
            SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
        override fun onCreate(database: SQLiteDatabase?) {
            val sql = StringBuilder().apply {
                append("create table ${tableName} (")
                append("_id integer primary key autoincrement, ")
                // Only _id has a declared type; the other columns are declared without types,
                // which SQLite accepts, and they store values of any kind.
                append("$columnTag, $columnThumbnail, $columnDate, $columnUrl, $columnTitle")
                append(")")
            }
            // The database parameter is nullable, and a null database skips table creation.
            database?.execSQL(sql.toString())
        }

        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }
    }
}
