/*
 * Holds one link entry whose identity is its tag, and keeps a PNG copy of its icon in step with
 * the bitmap. Setting a non-null bitmap starts a background PNG encode, whose bytes are stored and
 * the item passed to LinkItemDatabase.updateItem on the main thread. Setting it to null drops the
 * bytes at once.
 */
package co.bribetix.android.ohajiki.database

import android.graphics.Bitmap
import android.os.AsyncTask
import co.bribetix.android.ohajiki.generateUuid
import java.io.ByteArrayOutputStream
import java.util.UUID

class LinkItem(
    var tag: String = UUID.randomUUID().toString(),
    var title: String = "",
    var url: String = "",
    var order: Double = 0.0
) {
    companion object {
        private val logTag = String.generateUuid()
    }

    /**
     * Until an encode task finishes, this keeps its earlier value, so just after a bitmap is
     * assigned it may still be null or hold the previous icon.
     */
    var pngBytes: ByteArray? = null

    var bitmap: Bitmap? = null
        set(value) {
            field = value
            if (value != null) {
                // The task captures this bitmap value, so reassigning the property later does not
                // change what this task encodes.
                ImageEncodeTask(value).execute()
            } else {
                pngBytes = null
            }
        }

    private inner class ImageEncodeTask(private val bitmap: Bitmap) : AsyncTask<Void, Void, ByteArray>() {
        override fun doInBackground(vararg params: Void?): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)

            return byteArrayOutputStream.toByteArray()
        }

        override fun onPostExecute(result: ByteArray) {
            pngBytes = result
            // onPostExecute runs on the main thread, after pngBytes is set, so updateItem sees the
            // new bytes.
            LinkItemDatabase.getInstance().updateItem(this@LinkItem)
        }
    }

    /**
     * Only tag counts, so two items with the same tag but different titles or URLs are equal in
     * lists and sets.
     */
    override fun equals(other: Any?): Boolean {
        return other is LinkItem
                && tag == other.tag
    }

    override fun hashCode(): Int {
        return tag.hashCode()
    }

    override fun toString(): String {
        return "LinkItem(tag=$tag, title=$title, url=$url, order=$order)"
    }
}
