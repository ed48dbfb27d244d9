package co.bribetix.android.ohajiki.browser

import co.bribetix.android.ohajiki.tab.TabFragment

internal class SelectTabIfPresent(private val tabFragment: TabFragment?, private val tag: String?) : () -> Unit {
    override fun invoke() {
        // Switches to the destination tab and touches it, as a tap in the bar does; null does
        // nothing.
        tag?.let { e ->
            tabFragment?.selectTab(e)
            tabFragment?.touchTab(e)
        }
    }
}
