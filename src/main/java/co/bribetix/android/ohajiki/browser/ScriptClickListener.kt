/*
 * On click, passes SearchHandler an EvaluateOtherScriptAction. That action then evaluates the
 * header-tag script and reports the result through notFoundHandler.
 */
package co.bribetix.android.ohajiki.browser

import android.view.View
import android.widget.RelativeLayout

internal class ScriptClickListener(
        val fragment: BrowserFragment,
        private val layout: RelativeLayout,
        private val index: Int,
        private val searchHandler: SearchHandler,
        val notFoundHandler: TargetNotFoundHandler) : View.OnClickListener {
    override fun onClick(v: View?) {
        searchHandler.invoke(EvaluateOtherScriptAction(this))
    }
}
