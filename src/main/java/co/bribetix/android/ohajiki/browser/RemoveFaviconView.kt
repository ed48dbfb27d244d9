package co.bribetix.android.ohajiki.browser

import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R

internal class RemoveFaviconView(
    private val listener: TabSwipeListener,
    private val fullWidth: Int
) : () -> Unit {

    /**
     * Detaches faviconView from wrapper; view!! throws if the fragment's view is gone.
     */
    override fun invoke() {
        listener.browser.view!!.findViewById<RelativeLayout>(R.id.wrapper)
            .removeView(listener.browser.faviconView)
    }
}
