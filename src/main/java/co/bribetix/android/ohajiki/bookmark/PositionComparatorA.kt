/*
 * Sorts bookmarks ascending by order, and equal orders compare as equal.
 */
package co.bribetix.android.ohajiki.bookmark

class PositionComparatorA : Comparator<Bookmark> {
    override fun compare(first: Bookmark, second: Bookmark): Int = compareValues(first.order, second.order)
}
