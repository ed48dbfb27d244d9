/*
 * Supplies a focus listener that ignores every focus change it receives.
 */
package co.bribetix.android.ohajiki.history2

import android.view.View

internal object NoOpFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) { /* no-op */ }
}
