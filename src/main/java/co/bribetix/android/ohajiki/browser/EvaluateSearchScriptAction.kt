/*
 * Evaluates ImagePathScripts.fallbackScript in the current web view and passes the result through
 * NavigationResultCallback to the not-found handler. It is skipped when there is no web view.
 */
package co.bribetix.android.ohajiki.browser

import co.bribetix.android.ohajiki.navigation.ImagePathScripts

internal class EvaluateSearchScriptAction(val listener: NavigationClickListener) : () -> Unit {
    override fun invoke() {
        listener.fragment.currentWebView?.evaluateJavascript(
                ImagePathScripts.fallbackScript,
                NavigationResultCallback(this)
        )
    }
}
