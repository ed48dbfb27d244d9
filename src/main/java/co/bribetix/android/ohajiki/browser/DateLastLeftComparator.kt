/*
 * Orders browser web views by dateLastLeft, smallest first, using compareValues.
 */
package co.bribetix.android.ohajiki.browser

class DateLastLeftComparator : Comparator<BrowserWebView> {
    override fun compare(lhs: BrowserWebView, rhs: BrowserWebView): Int {
        return compareValues(lhs.dateLastLeft, rhs.dateLastLeft)
    }
}
