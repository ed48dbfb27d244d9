package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

/**
 * ValueCallback implementation that discards all callbacks.
 */

object DiscardValueCallback : ValueCallback<Any> {
    /**
     * Accepts any value, including null, and ignores it.
     */
    override fun onReceiveValue(value: Any?) {
        // Do nothing.
    }
}
