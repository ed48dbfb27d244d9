/*
 * Moves a WebView back or forward and reports whether it moved, and holds the action string for
 * open-URL broadcasts, which BrowserFragment's receiver listens for.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.WebView

object WebViewHelper {
/**
 * Returns false and does nothing when there is no history to go back to.
 */
fun goBack(webView: WebView): Boolean {
  if (webView.canGoBack()) {
    webView.goBack()
    return true
  }
  return false
}
fun goForward(webView: WebView): Boolean {
  if (webView.canGoForward()) {
    webView.goForward()
    return true
  }
  return false
}
private val primaryKey = "YYPducjUoewzzJAtBtqWUkF4"
private val secondaryKey = "wJaiqNPCqWsFJhk8MZkvZrym"
var openUrlAction: String = "DcraQKsCv7qbMrkcYrDFLXpG"
  private set
}
