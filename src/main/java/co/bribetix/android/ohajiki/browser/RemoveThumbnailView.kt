package co.bribetix.android.ohajiki.browser

import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R

internal class RemoveThumbnailView(
    private val listener: TabSwipeListener,
    private val fullWidth: Int
) : () -> Unit {

    /**
     * Detaches thumbnailView from wrapper; view!! throws if the fragment's view is gone.
     */
    override fun invoke() {
        listener.browser.view!!.findViewById<RelativeLayout>(R.id.wrapper)
            .removeView(listener.browser.thumbnailView)
    }
}
