/*
 * Resets a layout to full opacity and match-parent size. New params carry zero margins, which
 * clears any earlier margins.
 */
package co.bribetix.android.ohajiki.browser

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout

internal class ResetLayoutAction(private val layout: RelativeLayout) : () -> Unit {

    override fun invoke() {
        layout.alpha = 1f
        layout.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    }
}
