/*
 * Represents one history entry whose tag defaults to a random UUID and identifies its database
 * row. thumbnail and bitmap sit outside the constructor, so the data-class equals, hashCode and
 * copy ignore them. SaveThumbnailTask compresses a bitmap to PNG in the background, then on the
 * main thread stores the bytes in this item and updates the row whose tag column matches.
 */
package co.bribetix.android.ohajiki.history

import android.graphics.Bitmap
import android.os.AsyncTask
import co.bribetix.android.ohajiki.generateUuid
import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.UUID

data class HistoryItem(
        var tag: String = UUID.randomUUID().toString(),
        var title: String = "",
        var url: String = "",
        var date: Date = Date()) {

    companion object {
        private val uniqueKey = String.generateUuid()
    }

    var thumbnail: ByteArray? = null

    var bitmap: Bitmap? = null

    override fun toString(): String {
        return "History(tag=$tag, title=$title, url=$url, date=$date)"
    }

    inner class SaveThumbnailTask : AsyncTask<Void, Void, ByteArray> {
        private val bitmap: Bitmap

        constructor(bitmap: Bitmap) {
            this.bitmap = bitmap
        }

        override fun doInBackground(vararg params: Void?): ByteArray {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return stream.toByteArray()
        }

        override fun onPostExecute(bytes: ByteArray) {
            this@HistoryItem.thumbnail = bytes
            // The update matches on tag. If no row has this tag yet, nothing is written, and only
            // the in-memory thumbnail is set.
            HistoryDatabase.getInstance().database.update(HistoryContract.tableName,
                    HistoryDatabase.toContentValues(this@HistoryItem),
                    "${HistoryContract.columnTag} = ?",
                    arrayOf(this@HistoryItem.tag))
        }
    }
}
