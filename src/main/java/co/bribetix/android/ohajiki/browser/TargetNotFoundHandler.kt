/*
 * Shows a not-found toast when a script result is the string null, which is how WebView's
 * evaluateJavascript delivers a JavaScript null.
 */
package co.bribetix.android.ohajiki.browser

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.showToast

class TargetNotFoundHandler(private val fragment: BrowserFragment) : (String) -> Unit {
    override fun invoke(result: String) {
        handleResult(result)
    }

    fun handleResult(result: String) {
        if (result == "null") {
            fragment.context.showToast(R.string.target_not_found)
        }
    }
}
