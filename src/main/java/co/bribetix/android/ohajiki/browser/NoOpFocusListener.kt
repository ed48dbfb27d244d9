/*
 * A focus change listener that ignores every focus gain or loss.
 */
package co.bribetix.android.ohajiki.browser

import android.view.View

object NoOpFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {}
}
