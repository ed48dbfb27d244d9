/*
 * Holds the bookmark table and column names, each decoded from Base64 when the companion
 * initializes, and an open helper that creates the table the first time the database file is
 * opened.
 */
package co.bribetix.android.ohajiki.bookmark

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import co.bribetix.android.ohajiki.decodeBase64Utf8

class BookmarkDB {

    companion object {
        val databaseVersion = 1
        val databaseName = decodeBase64Utf8("Ym9va21hcmtzLmRi")

        val tableName = decodeBase64Utf8("Ym9va21hcmtz")
        val columnTag = decodeBase64Utf8("dGFn")
        val columnKind = decodeBase64Utf8("a2luZA==")
        val columnParent = decodeBase64Utf8("cGFyZW50")
        val columnDateCreated = decodeBase64Utf8("Y3JlYXRlZA==")
        val columnDateModified = decodeBase64Utf8("bW9kaWZpZWQ=")
        val columnTitle = decodeBase64Utf8("dGl0bGU=")
        val columnUrl = decodeBase64Utf8("dXJs")
        val columnOrder = decodeBase64Utf8("cG9zaXRpb24=")
    }

    /**
     * Adds nothing over CursorWrapper; closing it closes the wrapped cursor.
     */
    class BookmarkCursor(cursor: Cursor) : CursorWrapper(cursor) {

    }

    class DataOpenHelper(context: Context) : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

        /**
         * Left empty, so raising databaseVersion would not change an existing table.
         */
        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        }

        /**
         * Columns have no declared types or constraints, so tag is not unique and SQLite keeps
         * each value as it was bound.
         */
        override fun onCreate(database: SQLiteDatabase?) {
            database?.also {
                it.execSQL("create table ${tableName} (_id integer primary key autoincrement, "+
                        "${columnTag}, ${columnTitle}, ${columnKind}, ${columnUrl}, ${columnParent}, ${columnDateCreated}, "+
                        "${columnDateModified}, ${columnOrder})")
            }
        }
    }
}
