/*
 * Hands a URL either to another app through the system chooser or to the in-app browser through a
 * local broadcast. openWithChooser normalises the URL first and reports whether an activity was
 * started. sendOpenUrlIntent drops, without notice, any URL that URLUtil rejects and sends the
 * OpenMode code along with it.
 */
package co.bribetix.android.ohajiki.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v4.content.LocalBroadcastManager
import android.webkit.URLUtil
import co.bribetix.android.ohajiki.browser.WebViewHelper
import co.bribetix.android.ohajiki.toValidUrl

fun FragmentActivity.openWithChooser(url: String): Boolean {
  // A URL that toValidUrl cannot turn into a usable form returns false before any intent is built.
  val validUrl = url.toValidUrl() ?: return false

  val uri = Uri.parse(validUrl)
  val intent = Intent(Intent.ACTION_VIEW, uri)
  try {
    // The chooser title is the URL itself; when no activity can handle the intent the exception is
    // caught and false is returned.
    startActivity(Intent.createChooser(intent, validUrl))
    return true
  } catch (e: ActivityNotFoundException) {
    // ignore
  }
  return false
}

/**
 * Under this JVM name, Java callers get a static-style entry that takes the context explicitly.
 */
@JvmName("sendOpenUrlIntentTo")
fun sendOpenUrlIntent(context: Context, url: String, openMode: OpenMode?) = context.sendOpenUrlIntent(url, openMode)

fun Context.sendOpenUrlIntent(url: String, openMode: OpenMode?) {
  if (URLUtil.isValidUrl(url)) {
    val intent = Intent(WebViewHelper.openUrlAction)
    intent.putExtra("url", url)
    // A null openMode falls back to OPEN_IN_NEW_TAB, so the extra is 2.
    intent.putExtra("type", openMode?.code ?: OpenMode.OPEN_IN_NEW_TAB.code)
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
  }
}
