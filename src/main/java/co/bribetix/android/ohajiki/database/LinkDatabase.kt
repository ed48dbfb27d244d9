/*
 * Defines the names of a single link table and its columns, plus an SQLiteOpenHelper that creates
 * that table. The helper takes the database name and version from the same companion object whose
 * column names its create statement uses.
 */
package co.bribetix.android.ohajiki.database

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import co.bribetix.android.ohajiki.decodeBase64Utf8
import java.io.File

class LinkDatabase  {
    /**
     * These values come from decodeBase64Utf8 calls that run once, when the companion is first
     * used. Every reference, including the create statement below, therefore sees the same
     * strings.
     */
    companion object {
        val tableName = decodeBase64Utf8("bGlua19pdGVtcw==")
        val tagColumn = decodeBase64Utf8("dGFn")
        val titleColumn = decodeBase64Utf8("dGl0bGU=")
        val urlColumn = decodeBase64Utf8("dXJs")
        val orderColumn = decodeBase64Utf8("cG9zaXRpb24=")
        val bitmapColumn = decodeBase64Utf8("aWNvbg==")
        private var databaseVersion = 1
        private val databaseName = decodeBase64Utf8("bGlua3MuZGI=")
    }

    class LinkCursor(cursor: Cursor) : CursorWrapper(cursor)

    /**
     * SQLiteOpenHelper calls onCreate only when no database file with this name exists yet.
     */
    class LinkDbHelper(context: Context) : SQLiteOpenHelper(context, LinkDatabase.databaseName, null, LinkDatabase.databaseVersion) {
        override fun onCreate(db: SQLiteDatabase?) {
            File(db!!.path)

            db.run {
                // Apart from _id, the columns are declared without a type, so SQLite keeps
                // whatever value type each insert supplies; _id is filled automatically on insert.
                execSQL("create table " + LinkDatabase.tableName + " (_id integer primary key autoincrement, " +
                        LinkDatabase.tagColumn + ", " +
                        LinkDatabase.titleColumn + ", " +
                        LinkDatabase.urlColumn + ", " +
                        LinkDatabase.orderColumn + ", " +
                        LinkDatabase.bitmapColumn + ")")
            }
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }
    }
}
