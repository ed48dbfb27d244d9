/*
 * Orders search history entries newest first by comparing their dates in reverse.
 */
package co.bribetix.android.ohajiki.history2

import java.util.Comparator

class HistoryDateComparator : Comparator<SearchHistory> {
    override fun compare(lhs: SearchHistory, rhs: SearchHistory): Int =
        compareValues(rhs.date, lhs.date)
}
