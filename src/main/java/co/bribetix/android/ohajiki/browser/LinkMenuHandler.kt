/*
 * Acts on the option chosen by index from a link's menu. Option 0 opens the link in this web view.
 * Options 1 and 2 request it in a new tab through sendOpenUrlIntent, each with a different
 * OpenMode. Option 3 copies the link and shows a toast. Other indices do nothing.
 */
package co.bribetix.android.ohajiki.browser

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.copyTextToClipboard
import co.bribetix.android.ohajiki.showToast
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent

internal class LinkMenuHandler(
        private val fragment: BrowserFragment,
        private val webView: BrowserWebView,
        private val url: String) : (Int) -> Unit {

    override fun invoke(which: Int) {
        when (which) {
            0 -> webView.loadUrl(url)
            1 -> sendOpenUrlIntent(fragment.context, url, OpenMode.OPEN_IN_NEW_TAB_AT_NEXT)
            2 -> {
                sendOpenUrlIntent(fragment.context, url, OpenMode.OPEN_IN_NEW_TAB_WITH_KEEP_CURRENT_AT_NEXT)
                // Only the keep-current mode also triggers the fragment's chrome visibility
                // animation.
                fragment.animateChromeVisibility()
            }
            3 -> {
                url.copyTextToClipboard(fragment.context)
                fragment.context.showToast(fragment.getString(R.string.toast_copy_url))
            }
        }
    }
}
