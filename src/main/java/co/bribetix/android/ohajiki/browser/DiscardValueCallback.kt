package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

/**
 * Accepts nullable values and discards them; shared because it keeps no state.
 */
internal object DiscardValueCallback : ValueCallback<Any?> {
    override fun onReceiveValue(value: Any?) {}
}
