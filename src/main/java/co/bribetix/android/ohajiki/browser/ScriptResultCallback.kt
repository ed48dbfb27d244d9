/*
 * Hands the header-tag script result from a click to the not-found handler.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

internal class ScriptResultCallback(private val action: EvaluateOtherScriptAction) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        action.listener.notFoundHandler.handleResult(value)
    }
}
