/*
 * Sorts bookmarks ascending by order; ties compare as zero.
 */
package co.bribetix.android.ohajiki.bookmark

class PositionComparatorB : Comparator<Bookmark> {
    override fun compare(first: Bookmark, second: Bookmark): Int = compareValues(first.order, second.order)

}
