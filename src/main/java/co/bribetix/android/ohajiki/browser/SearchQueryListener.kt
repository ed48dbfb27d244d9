/*
 * Each text change sends the query with no follow-up. Because of that, a submit usually finds the
 * same query and runs EvaluateScriptAction at once, which evaluates the fallback script and
 * reports a null result.
 */
package co.bribetix.android.ohajiki.browser

import android.widget.SearchView

class SearchQueryListener internal constructor(
        internal val fragment: BrowserFragment,
        private val searchHandler: SearchHandler,
        internal val notFoundHandler: TargetNotFoundHandler) : SearchView.OnQueryTextListener {

    override fun onQueryTextChange(newText: String?): Boolean {
        searchHandler.invokeNow()
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        searchHandler.invoke(EvaluateScriptAction(this))
        return true
    }
}
