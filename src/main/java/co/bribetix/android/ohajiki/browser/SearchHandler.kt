/*
 * Sends the search view's query to the current web view only when it is non-empty and differs from
 * the fragment's pending query, then lets an optional follow-up action run. The Boolean result
 * tells whether a new query was recorded as pending.
 */
package co.bribetix.android.ohajiki.browser

import android.widget.SearchView

import co.bribetix.android.ohajiki.navigation.ImagePathScripts

internal class SearchHandler(
        private val fragment: BrowserFragment,
        private val searchView: SearchView) : ((() -> Unit)?) -> Boolean {

    override fun invoke(callback: (() -> Unit)?): Boolean {
        return invokeNow(callback)
    }

    fun invokeNow(callback: (() -> Unit)? = null): Boolean {
        val query = searchView.query?.toString().orEmpty()
        return when {
            query == "" -> false
            query != fragment.pendingSearchQuery -> {
                fragment.currentWebView?.evaluateJavascript(
                        ImagePathScripts.wrapText(query),
                        CallbackForwarder(callback)
                )
                fragment.pendingSearchQuery = query
                true
            }
            else -> {
                // The query was already sent, so the follow-up runs at once. For example, typing
                // cat and then submitting cat runs the action immediately.
                callback?.invoke()
                false
            }
        }
    }
}
