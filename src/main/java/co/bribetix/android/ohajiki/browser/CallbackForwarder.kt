/*
 * Runs an optional action once a script result arrives, and ignores the result itself.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

internal class CallbackForwarder(private val callback: (() -> Unit)?) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        callback?.invoke()
    }
}
