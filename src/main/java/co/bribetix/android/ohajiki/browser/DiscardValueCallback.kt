package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

/**
 * Accepts nullable values and discards them; shared because it keeps no state.
 * ValueCallback implementation that discards all callbacks.
 */
object DiscardValueCallback : ValueCallback<Any?> {
    /**
     * Accepts any value, including null, and ignores it.
     */
    override fun onReceiveValue(value: Any?) {
        // Do nothing.
    }
}
