/*
 * Holds the names of the tab table, its columns and its database file, all decoded once when the
 * companion loads, and an SQLiteOpenHelper built from those same names and version 1. The helper
 * creates the table the first time the file is opened, so the create statement and any use of the
 * column names agree.
 */
package co.bribetix.android.ohajiki.tab

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import co.bribetix.android.ohajiki.decodeBase64Utf8

class TabDB {

    companion object {
        val tableName = decodeBase64Utf8("dGFicw==")
        val tagColumn = decodeBase64Utf8("dGFn")
        val titleColumn = decodeBase64Utf8("dGl0bGU=")
        val urlColumn = decodeBase64Utf8("dXJs")
        val dateColumn = decodeBase64Utf8("ZGF0ZQ==")
        val orderColumn = decodeBase64Utf8("cG9zaXRpb24=")
        val version = 1
        val databaseName = decodeBase64Utf8("dGFicy5kYg==")
    }

    class CloseableCursor(cursor: Cursor) : CursorWrapper(cursor)

    class DataOpenHandler(context: Context) : SQLiteOpenHelper(context, databaseName, null, version) {

        override fun onCreate(database: SQLiteDatabase?) {
            // The columns have no declared type, which SQLite accepts, and _id gives each row its
            // own autoincrementing key.
            database?.execSQL("create table $tableName (_id integer primary key autoincrement, " +
                    "$tagColumn, $urlColumn, $dateColumn, $titleColumn, $orderColumn)")
        }

        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }
    }
}
