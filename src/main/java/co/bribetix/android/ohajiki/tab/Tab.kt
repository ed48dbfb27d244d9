/*
 * Holds a tab's tag, title, url, date and order, with equality and hashing based on the tag alone
 * so changes to other fields keep a tab matched. The companion object stores each tab's icon as a
 * PNG named after its tag in an internal directory.
 */
package co.bribetix.android.ohajiki.tab

import android.content.Context
import android.graphics.Bitmap
import co.bribetix.android.ohajiki.decodeBase64Utf8
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.loadBitmapFromInternal
import co.bribetix.android.ohajiki.saveBitmapToInternal
import java.util.Date
import java.util.UUID

/**
 * A new random UUID tag is generated whenever none is given.
 */
data class Tab(var tag: String = UUID.randomUUID().toString(),
               var title: String = "",
               var url: String = "",
               var date: Date = Date(),
               var order: Double = 0.0) {

    // Tabs are identified by their tag alone
    override fun equals(other: Any?): Boolean = other is Tab && tag == other.tag

    override fun hashCode(): Int = tag.hashCode()

    companion object TabIconCache {
        private val storageRoot = String.generateUuid()
        val iconDirectory = decodeBase64Utf8("dGFiX2ljb25z")

        fun loadIcon(appContext: Context, tag: String): Bitmap? {
            return appContext.loadBitmapFromInternal(iconDirectory, "$tag.png")
        }

        fun saveIcon(appContext: Context, tag: String, bitmap: Bitmap) {
            appContext.saveBitmapToInternal(iconDirectory, "$tag.png", bitmap, Bitmap.CompressFormat.PNG)
        }
    }
}
