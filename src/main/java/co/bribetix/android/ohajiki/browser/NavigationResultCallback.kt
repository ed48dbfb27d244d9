/*
 * Hands the fallback script result from a navigation click to the not-found handler.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

internal class NavigationResultCallback(private val action: EvaluateSearchScriptAction) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        action.listener.notFoundHandler.handleResult(value)
    }
}
