package co.bribetix.android.ohajiki.browser

import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R

internal class RemoveWrapperViewAlt(
    private val listener: TabSwipeListener,
    private val currentIndex: Int
) : () -> Unit {

    /**
     * Detaches faviconView from wrapper; requireView throws if the fragment's view is gone.
     */
    override fun invoke() {
        listener.fragment.requireView().findViewById<RelativeLayout>(R.id.wrapper)
            .removeView(listener.fragment.faviconView)
    }
}
