/*
 * Repeats option 1 of ImageLongPressHandler, with the same URL, user agent, pictures directory and
 * Ohajiki/ subfolder. It is stored as the fragment's permission callback when write permission is
 * missing.
 */
package co.bribetix.android.ohajiki.browser

import android.os.Environment

import co.bribetix.android.ohajiki.downloadFile

internal class DownloadAction(private val handler: ImageLongPressHandler) : () -> Unit {
    override fun invoke() {
        handler.fragment.activity.downloadFile(
                handler.url,
                null,
                null,
                handler.webView.settings.userAgentString,
                Environment.DIRECTORY_PICTURES,
                "Ohajiki/"
        )
    }
}
