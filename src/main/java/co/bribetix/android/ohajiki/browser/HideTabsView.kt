/*
 * Hides the view passed at construction each time it is invoked.
 */
package co.bribetix.android.ohajiki.browser

import android.view.View
import co.bribetix.android.ohajiki.hide

internal class HideTabsView(private val view: View) : () -> Unit {

    override fun invoke() {
        view.hide()
    }
}
