/*
 * Orders web views by dateLastLeft, with smaller values sorting first.
 */
package co.bribetix.android.ohajiki.browser

class LastLeftDateComparator : Comparator<BrowserWebView> {
    override fun compare(o1: BrowserWebView, o2: BrowserWebView): Int {
        return compareValues(o1.dateLastLeft, o2.dateLastLeft)
    }
}
