/*
 * Evaluates ImagePathScripts.headerTag in the current web view and passes the result to the
 * listener's not-found handler. It is skipped when there is no current web view.
 */
package co.bribetix.android.ohajiki.browser

import co.bribetix.android.ohajiki.navigation.ImagePathScripts

internal class EvaluateOtherScriptAction(val listener: ScriptClickListener) : () -> Unit {
    override fun invoke() {
        listener.fragment.currentWebView?.evaluateJavascript(
                ImagePathScripts.headerTag,
                ScriptResultCallback(this)
        )
    }
}
