package co.bribetix.android.ohajiki.tab

import java.util.Comparator

class TabRankComparator() : Comparator<Tab> {
    /**
     * This orders tabs exactly like TabDateComparator, oldest date first.
     */
    override fun compare(a: Tab, b: Tab): Int {
        // ascending by date
        return compareValues(a.date, b.date)
    }
}
