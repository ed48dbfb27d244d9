/*
 * Represents one bookmark whose tag is its identity and whose parent tag links it into a tree,
 * with an order value for sorting among siblings.
 */
package co.bribetix.android.ohajiki.bookmark

import co.bribetix.android.ohajiki.generateUuid
import java.util.Date
import java.util.UUID

/**
 * The default order calls BookmarkManager.obtain(), so appContext must already be set; a last
 * order of 10005.0 gives 10006.0, and an empty list gives 10001.0.
 */
class Bookmark(
    var tag: String = UUID.randomUUID().toString(),
    var title: String = "",
    var kind: Int = 0,
    var url: String = "",
    var parent: String = "",
    var dateCreated: Date = Date(),
    var dateModified: Date = Date(),
    var order: Double = (BookmarkManager.obtain().bookmarks.lastOrNull()?.order ?: 10000.0) + 1.0
) {

    companion object {
        private val TAG = String.generateUuid()
    }

    @JvmName("assignParent")
    fun setParent(parent: String) {
        this.parent = parent
    }

    /**
     * Follows parent tags upward through items; returns true on reaching tag, and false on an
     * empty parent or a tag absent from items.
     */
    fun isChildOf(items: List<Bookmark>, tag: String): Boolean {
        var parent = this.parent
        while (parent.isNotEmpty()) {
            when {
                parent == tag -> return true
                else -> {
                    var isFound = false
                    for (item in items) {
                        if (item.tag == parent) {
                            parent = item.parent
                            isFound = true
                            break
                        }
                    }
                    if (!isFound) {
                        parent = ""
                    }
                }
            }
        }
        return false
    }

    override fun equals(other: Any?): Boolean = other is Bookmark && tag == other.tag

    override fun hashCode(): Int = tag.hashCode()
}
