/*
 * Posts a history save to the context's main looper, so it runs later on the main thread. Without
 * a context or looper, nothing is saved.
 */
package co.bribetix.android.ohajiki.browser

import android.os.Handler

internal class PostHistoryAction(
        val bridge: BrowserFragment.PageScriptBridge,
        val tag: String?,
        val url: String) : () -> Unit {
    override fun invoke() {
        bridge.fragment.context?.mainLooper?.let {
            Handler(it).post(SaveHistoryRunnable(this))
        }
    }
}
