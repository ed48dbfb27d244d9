package co.bribetix.android.ohajiki.browser

import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.hide

internal class ShowIconWrapper(private val listener: TabSwipeListener) : () -> Unit {

    /**
     * Hides iconReloadWrapper; requireView throws IllegalStateException when the fragment has no
     * view.
     */
    override fun invoke() {
        listener.fragment.requireView().findViewById<RelativeLayout>(R.id.iconReloadWrapper)
            .hide()
    }
}
