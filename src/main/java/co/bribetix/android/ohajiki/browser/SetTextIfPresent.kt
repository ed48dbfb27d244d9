package co.bribetix.android.ohajiki.browser

import co.bribetix.android.ohajiki.tab.TabFragment
import kotlin.jvm.internal.Ref

internal class SetTextIfPresent(private val tabFragment: TabFragment?, private val url: Ref.ObjectRef<String?>) : () -> Unit {
    override fun invoke() {
        // Reads url.element at call time, so later writes count; null does nothing.
        url.element?.let { e -> tabFragment?.removeTab(e) }
    }
}
