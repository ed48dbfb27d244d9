/*
 * Hands the fallback script result of a submitted search to the not-found handler, which shows a
 * toast on null.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

internal class JsResultCallback(private val action: EvaluateScriptAction) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        action.listener.notFoundHandler.handleResult(value)
    }
}
