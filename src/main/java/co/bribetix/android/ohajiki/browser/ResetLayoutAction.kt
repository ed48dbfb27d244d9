package co.bribetix.android.ohajiki.browser

import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.noneSentinel

internal class ResetLayoutAction(private val layout: RelativeLayout) : () -> Unit {

    /**
     * Restores full opacity and replaces the layout params, discarding any animated margins.
     */
    override fun invoke() {
        layout.alpha = 1f
        layout.layoutParams = RelativeLayout.LayoutParams(noneSentinel, noneSentinel)
    }
}
