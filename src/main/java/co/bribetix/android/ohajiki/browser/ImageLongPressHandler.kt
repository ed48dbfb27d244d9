/*
 * Acts on the option chosen by index from an image's long-press menu. Option 0 records the image
 * format and loads the image through Picasso into the fragment's image target. Option 1 downloads
 * the image into the Ohajiki/ subfolder of the pictures directory. Option 2 copies the image URL
 * and shows a toast. Any other index does nothing.
 */
package co.bribetix.android.ohajiki.browser

import android.os.Environment
import android.webkit.MimeTypeMap

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.copyTextToClipboard
import co.bribetix.android.ohajiki.downloadFile
import co.bribetix.android.ohajiki.hasWriteStoragePermission
import co.bribetix.android.ohajiki.showToast

import com.squareup.picasso.Picasso

import java.util.Locale

internal class ImageLongPressHandler(
        val fragment: BrowserFragment,
        val url: String,
        val webView: BrowserWebView) : (Int) -> Unit {
    override fun invoke(which: Int) {
        when (which) {
            0 -> {
                // Lower-cased extension of the URL, png when none is found; e.g. a URL
                // ending a.JPG gives jpg.
                fragment.setImageFormat(MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase(Locale.getDefault())?.takeIf({ it.isNotEmpty() }) ?: "png")
                // setImageFormat has already run, so the format is recorded before this load
                // starts.
                Picasso.with(fragment.context).load(url).into(fragment.imageTarget)
            }
            1 -> {
                if (fragment.activity.hasWriteStoragePermission) {
                    fragment.activity.downloadFile(
                            url,
                            null,
                            null,
                            webView.settings.userAgentString,
                            Environment.DIRECTORY_PICTURES,
                            "Ohajiki/"
                    )
                } else {
                    // Without write permission, the download is deferred. A DownloadAction that
                    // repeats the call above is stored first, and then permission is requested.
                    fragment.setPermissionCallback(DownloadAction(this))
                    fragment.requestDownloadPermission()
                }
            }
            2 -> {
                url.copyTextToClipboard(fragment.context)
                fragment.context.showToast(fragment.getString(R.string.toast_copy_url))
            }
        }
    }
}
