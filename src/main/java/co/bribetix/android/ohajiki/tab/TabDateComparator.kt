/*
 * Orders tabs by date ascending, so the newest tab sorts last.
 */
package co.bribetix.android.ohajiki.tab

import java.util.Comparator

class TabDateComparator : Comparator<Tab> {
    override fun compare(a: Tab, b: Tab): Int {
        // ascending by date
        return compareValues(a.date, b.date)
    }
}
