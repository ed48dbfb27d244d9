/*
 * Keeps an in-memory list of link items that mirrors one SQLite table. The list is read from the
 * table when the object is built, and each add or update writes the row first, then changes the
 * cached list. The companion gives one shared instance, and appContext must be set before
 * getInstance is first called. AddItemLoader builds new items with rising order values and may
 * load a favicon through Picasso. Each finished item is handed to BatchInsertAction, which inserts
 * it and counts the inserts.
 */
package co.bribetix.android.ohajiki.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable

import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.navigation.RoundedCornersTransformation

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlin.jvm.internal.Ref

/**
 * Quick-search link database with cache.
 */
class LinkItemDatabase(context: Context) {
    @JvmField
    val database: SQLiteDatabase = LinkDatabase.LinkDbHelper(context).writableDatabase
    /**
     * This line depends on database, which is declared just above, because loadItems queries it
     * while the object is being built. The list is sorted by ascending order.
     */
    @JvmField
    var items = loadItems().sortedWith(ScoreComparator()).toMutableList()
    /**
     * Holds strong references to the Picasso targets until a batch ends. Picasso keeps targets
     * only weakly, so without this list a target could be collected before its callback runs.
     */
    private val targets = mutableListOf<Target>()

    /**
     * Reads the table again, so any cached change that was never written to the table is dropped.
     */
    fun sortItems() {
        items = loadItems().sortedWith(ScoreComparator3()).toMutableList()
    }

    /**
     * Empties only the cache; the table rows stay.
     */
    fun clearItems() {
        items = mutableListOf()
    }

    private fun loadItems(): List<LinkItem> {
        val result = mutableListOf<LinkItem>()

        val cursor = database.query(LinkDatabase.tableName, null, null, null, null, null, null)
        // wrap the cursor so that it is closed after reading
        LinkDatabase.LinkCursor(cursor).use { c ->
            c.moveToFirst()
            // On an empty table the cursor is already past the end, so the loop is skipped and the
            // result is an empty list.
            while (!c.isAfterLast) {
                val tag = c.getString(c.getColumnIndex(LinkDatabase.tagColumn))
                val title = c.getString(c.getColumnIndex(LinkDatabase.titleColumn))
                val url = c.getString(c.getColumnIndex(LinkDatabase.urlColumn))
                val order = c.getDouble(c.getColumnIndex(LinkDatabase.orderColumn))
                val pngBytes = c.getBlob(c.getColumnIndex(LinkDatabase.bitmapColumn))
                val item = LinkItem(tag, title, url, order)
                // A null blob leaves pngBytes and bitmap at their defaults.
                if (pngBytes != null) {
                    item.pngBytes = pngBytes
                    item.bitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size)
                }
                result.add(item)
                c.moveToNext()
            }
        }
        return result
    }

    fun addItem(item: LinkItem) {
        database.insert(LinkDatabase.tableName, null, toContentValues(item))
        // The new item is appended to the end of the cache and is not sorted into place.
        items.add(item)
    }

    fun updateItem(item: LinkItem) {
        // Rows are matched by tag. Only the first cached item with the same tag is replaced, and
        // if no cached item has that tag the cache is left as it is.
        database.update(LinkDatabase.tableName, toContentValues(item), "${LinkDatabase.tagColumn} = ?", arrayOf(item.tag))
        //update caches
        for ((idx, elm) in items.withIndex()) {
            if (elm.tag == item.tag) {
                items[idx] = item
                break
            }
        }
    }

    /**
     * Several calls share one counter. For example, with total 3, the third call raises the
     * counter to 3 and clears the targets. Any later call goes past 3, so the list is not cleared
     * again.
     */
    class BatchInsertAction(private val database: LinkItemDatabase,
                            private val counter: Ref.IntRef, private val total: Int):
            (LinkItem) -> Unit {
        override fun invoke(item: LinkItem) {
            getInstance().addItem(item)
            counter.element++
            if (counter.element == total) {
                database.targets.clear()
            }
        }
    }

    class AddItemLoader(private val database: LinkItemDatabase,
                        private val orderRef: Ref.DoubleRef,
                        private val batch: BatchInsertAction,
                        private val size: Int,
                        private val transformation: RoundedCornersTransformation,
                        private val list: MutableList<LinkItem>):
            (String, String, Int?) -> Unit {
        fun accept(title: String, url: String, favicon: Int?) = invoke(title, url, favicon)

        override fun invoke(title: String, url: String, favicon: Int?) {
            // The item takes the current order value, and the shared value then goes up by 1. For
            // example, 5.0 gives this item 5.0 and leaves 6.0 for the next one.
            val item = LinkItem(title = title, url = url, order = orderRef.element)
            if (favicon != null) {
                val target: Target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        item.bitmap = bitmap
                        batch(item)
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        batch(item)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        // do nothing
                    }
                }
                database.targets.add(target)
                // The favicon is loaded as a resource id and resized to a square of size by size.
                // The item is inserted only later, in a callback, whether the load succeeds or
                // fails.
                Picasso.with(appContext).load(favicon).resize(size, size)
                        .centerInside().transform(transformation).into(target)
            } else {
                batch(item)
            }
            // The item is added to the list right away, even if its favicon is still loading.
            list.add(item)
            orderRef.element += 1
        }
    }

    companion object {
        lateinit var appContext: Context
        private var instance: LinkItemDatabase? = null
        private val TAG = String.generateUuid()

        /**
         * The instance is created lazily without synchronization, and the call fails if appContext
         * was never set.
         */
        fun getInstance(): LinkItemDatabase {
            if (instance == null) {
                instance = LinkItemDatabase(appContext)
            }
            return instance!!
        }

        fun toContentValues(item: LinkItem): ContentValues {
            val values = ContentValues()
            values.put(LinkDatabase.tagColumn, item.tag)
            values.put(LinkDatabase.titleColumn, item.title)
            values.put(LinkDatabase.urlColumn, item.url)
            values.put(LinkDatabase.bitmapColumn, item.pngBytes)
            values.put(LinkDatabase.orderColumn, item.order)
            return values
        }

        /**
         * All three comparators sort by ascending order. The first is used when the object is
         * built, and the third is used by sortItems.
         */
        class ScoreComparator : Comparator<LinkItem> {
            override fun compare(lhs: LinkItem, rhs: LinkItem): Int {
                return compareValues(lhs.order, rhs.order)
            }
        }

        class ScoreComparator2 : Comparator<LinkItem> {
            override fun compare(lhs: LinkItem, rhs: LinkItem): Int {
                return compareValues(lhs.order, rhs.order)
            }
        }

        class ScoreComparator3 : Comparator<LinkItem> {
            override fun compare(lhs: LinkItem, rhs: LinkItem): Int {
                return compareValues(lhs.order, rhs.order)
            }
        }
    }
}
