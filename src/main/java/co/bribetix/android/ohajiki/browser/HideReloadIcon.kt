package co.bribetix.android.ohajiki.browser

import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.hide

internal class HideReloadIcon(private val listener: TabSwipeListener) : () -> Unit {

    /**
     * Hides iconReloadWrapper; view!! throws NullPointerException when the fragment has no
     * view.
     */
    override fun invoke() {
        listener.browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper)
            .hide()
    }
}
