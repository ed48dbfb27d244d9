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
        val databaseName = "".decodeBase64Utf8()

        val tableName = "".decodeBase64Utf8()
        val columnTag = "".decodeBase64Utf8()
        val columnKind = "".decodeBase64Utf8()
        val columnParent = "".decodeBase64Utf8()
        val columnDateCreated = "".decodeBase64Utf8()
        val columnDateModified = "".decodeBase64Utf8()
        val columnTitle = "".decodeBase64Utf8()
        val columnUrl = "".decodeBase64Utf8()
        val columnOrder = "".decodeBase64Utf8()
    }

    class BookmarkCursor(cursor: Cursor) : CursorWrapper(cursor) {

    }

    class DataOpenHelper(context: Context) : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        }

        override fun onCreate(database: SQLiteDatabase?) {
            database?.also {
                it.execSQL("create table ${tableName} (_id integer primary key autoincrement, "+
                        "${columnTag}, ${columnTitle}, ${columnKind}, ${columnUrl}, ${columnParent}, ${columnDateCreated}, "+
                        "${columnDateModified}, ${columnOrder})")
            }
        }
    }
}
