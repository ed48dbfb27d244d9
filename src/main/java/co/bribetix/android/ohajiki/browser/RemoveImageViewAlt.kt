package co.bribetix.android.ohajiki.browser

import android.widget.ImageView
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R

internal class RemoveImageViewAlt(
    private val view: ImageView,
    private val listener: TabSwipeListener,
    private val fullWidth: Int
) : () -> Unit {

    /**
     * Detaches the ImageView given at construction from wrapper; view!! throws without a
     * fragment view.
     */
    override fun invoke() {
        listener.browser.view!!.findViewById<RelativeLayout>(R.id.wrapper)
            .removeView(view)
    }
}
