/*
 * Defines the SQLite storage for search history: table, column and file names decoded from Base64
 * constants, and an open helper that creates the table on first open.
 */
package co.bribetix.android.ohajiki.history2

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import co.bribetix.android.ohajiki.decodeBase64Utf8
import co.bribetix.android.ohajiki.generateUuid

class SearchHistoryDB {
    companion object {
        val version = 1
        private val tag = String.generateUuid()

        val tableName = decodeBase64Utf8("c2VhcmNoX2hpc3Rvcnk=")
        val queryColumn = decodeBase64Utf8("cXVlcnlfdGV4dA==")
        val dateColumn = decodeBase64Utf8("c2VhcmNoZWRfYXQ=")

        val databaseName = decodeBase64Utf8("c2VhcmNoX2hpc3RvcnkuZGI=")
    }

    class SearchHistoryCursor(cursor: Cursor) : CursorWrapper(cursor)

    class SearchHistoryOpenHelper(context: Context) : SQLiteOpenHelper(context, databaseName, null, version) {

        override fun onCreate(database: SQLiteDatabase?) {
            // Runs only when the database file is first created; the query and date columns
            // declare no type, so SQLite stores whatever value is given.
            database?.execSQL("create table $tableName (_id integer primary key autoincrement, " +
                    "$queryColumn, $dateColumn)")
        }

        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }
    }
}
