/*
 * Decides what happens to a navigated URL and which hosts get an empty response instead of their
 * content. All state lives in the companion object as process-wide mutable flags and host sets, so
 * changing adBlockEnabled or a set affects every later call. resolveAdHost answers lookups of
 * single hosts. handleUrl returns null for a null Uri, or else true or false, sometimes after
 * starting another app through openWithChooser or through an intent aimed at one package.
 */
package co.bribetix.android.ohajiki.navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.webkit.WebResourceResponse
import co.bribetix.android.ohajiki.decodeBase64Utf8
import co.bribetix.android.ohajiki.generateUuid

class LinkHandler {
  companion object {
    private val tag: String = String.generateUuid()

    var sessionBlocked: Boolean = false

    /**
     * Only resolveAdHost reads this; while it is false every host passes through.
     */
    var adBlockEnabled: Boolean = true

    val yahooImageHosts: HashSet<String> = hashSetOf(
      "i.yimg.jp", "im.c.yimg.jp", "ah.yimg.jp", "ai.yimg.jp", "k.yimg.jp",
      "richmedia.yimg.com", "ov.yahoo.co.jp", "rd.yahoo.co.jp", "bc.geocities.yahoo.co.jp")

    var adHosts: HashSet<String> = hashSetOf()
    var allowedHosts: HashSet<String> = hashSetOf()

    /**
     * The match is exact on the whole host, so a subdomain such as x.criteo.com is not matched by
     * the criteo.com entry.
     */
    val adHostBlocklist: HashSet<String> = hashSetOf(
      "tapone.com", "tapone.jp",
      "ad-stir.com",
      "criteo.com",
      "adinte.jp",
      "",
      "microad.jp", "media-rep.com",
      "adnxs.com",
      "",
      "bravenet.com", "2o7.net", "hotlog.ru", "",
      "kau.li", "spylog.com", "hittail.com",
      "surf-town.net", "hpg.com",
      "i-mobile.co.jp",
      "dynamic.dol.ru",
      "mydas.mobi",
      "sprout-ad.com",
      "adresult.jp"
    )

    private val adUrlPattern = "(google\\..+?\\/ads\\/|(?:(?:^|\\-|\\.)adserver)|\\.adnxs\\.com|\\.liveadvert\\.com|\\.51yes\\.com|\\.bravenet\\.com|\\.2o7\\.net|\\.hotlog\\.ru|\\.i\\-mobile\\.co\\.jp|\\.iand2ch\\.net\\/ad\\/|doubleclick\\.net|\\.kau\\.li|\\.spylog.com|\\.hittail\\.com|\\.122\\.2o7\\.net|\\.surf\\-town\\.net|\\.hpg\\.com\\.br|\\.dynamic\\.dol\\.ru|\\.mydas\\.mobi|sprout\\-ad\\.com|\\.adresult\\.jp|((^|\\.)((tapone.*(com|jp))|(ad\\-stir\\.com)|(criteo\\.com)|(adinte\\.jp)|(adingo\\.jp)|(gsspcln\\.jp)|(microad\\.jp)|(media\\-rep\\.com))))".toRegex()

    fun resolveAdHost(host: String): WebResourceResponse? {
      // Null means no substitute response.
      return if (adBlockEnabled && adHostBlocklist.contains(host)) blockedResponse else null
    }

    /**
     * Empty text/plain body with a null stream; one instance is shared by every blocked host.
     */
    val blockedResponse = WebResourceResponse("text/plain", "UTF-8", null)

    val ignoredSchemes = hashSetOf(
      "".decodeBase64Utf8(),
      "".decodeBase64Utf8(),
      "".decodeBase64Utf8(),
      "".decodeBase64Utf8(),
      "".decodeBase64Utf8(),
      "".decodeBase64Utf8(),
      "".decodeBase64Utf8(),
      "".decodeBase64Utf8()
    )

    /**
     * Group 1 is the id value; for example, details?id=com.example.app yields com.example.app.
     */
    val playStorePattern = "^https?://play\\.google\\.com/store/apps/details\\?id=([^&]+)".toRegex()
    /**
     * Each of these three patterns needs the whole fragment to start with Intent; and end with
     * ;end. Group 1 captures the package, the scheme (stopping at ; or :) or the market referrer.
     * An example is Intent;scheme=myapp;package=com.example;S.market_referrer=abc;end.
     */
    val packagePattern = "^Intent;.*package=([^;]+).+?;end$".toRegex()
    val schemePattern = "^Intent;.*scheme=([^;:]+).+?;end$".toRegex()
    val marketReferrerPattern = "^Intent;.*S\\.market_referrer=([^;]+).+?;end$".toRegex()

    fun handleUrl(activity: FragmentActivity, uri: Uri?): Boolean? {
      if (uri == null) return null

      val uriString = uri.toString()
      // matches needs the whole string to fit the pattern. A details URL followed by more &
      // parameters does not match, so it falls through to the scheme checks.
      if (uriString.matches(playStorePattern)) {
        val packageName = uriString.replace(playStorePattern, "$1")
        // The result is true even if the chooser could not be shown.
        activity.openWithChooser("".decodeBase64Utf8() + packageName)
        return true
      }

      val scheme = uri.scheme
      when (scheme) {
        "".decodeBase64Utf8() -> return false
        "".decodeBase64Utf8() -> return false
        "".decodeBase64Utf8() -> return true
        "".decodeBase64Utf8() -> return true
        "".decodeBase64Utf8(), "".decodeBase64Utf8() -> return true
        "".decodeBase64Utf8() -> {
          return activity.openWithChooser(uriString)
        }
        "".decodeBase64Utf8() -> {
          // Without a fragment there is nothing to parse, so the result is false.
          val fragment = uri.fragment ?: return false
          // If there is no scheme= entry, replace finds no match and scheme holds the whole
          // fragment unchanged.
          val scheme = fragment.replace(schemePattern, "$1")
          // A package entry is required; without it control falls to return false.
          if (fragment.matches(packagePattern)) {
            val p = fragment.replace(packagePattern, "$1")
            val n = if (fragment.matches(marketReferrerPattern)) fragment.replace(marketReferrerPattern, "$1") else ""
            val r = if (n.isNotEmpty()) "&$n" else ""

            val u = "$scheme:" + uri.encodedSchemeSpecificPart
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(u))
            // Setting the package limits resolution to that one app.
            i.`package` = p
            try {
              activity.startActivity(i)
              return true
            } catch (e: ActivityNotFoundException) {
              // When the target app is not installed, this falls back to a store URL built from
              // the package, with the referrer appended after & if present.
              var marketUrl: String? = null
              if (p.isNotEmpty()) {
                marketUrl = "".decodeBase64Utf8() + "$p$r"
              }
              if (marketUrl != null) {
                return activity.openWithChooser(marketUrl)
              }
            }
          }
          return false
        }
      }

      // Any other scheme goes to the chooser, and the result is true whether or not an activity
      // started.
      activity.openWithChooser(uriString)
      return true
    }

    private val imagePattern = ".+?\\.(jpe?g|png|gif|webp|bmp|tiff)$".toRegex()
  }
}
