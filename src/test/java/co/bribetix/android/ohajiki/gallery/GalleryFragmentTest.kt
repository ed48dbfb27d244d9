/*
 * Tests the gallery from the point where a page's image paths arrive. openGallery calls
 * onImagesExtracted on the bridge of a started MainActivity, takes the intent that MainActivity
 * then starts, and builds GalleryActivity from it, so the gallery begins with what MainActivity
 * passed on. The helpers find views in the GalleryFragment, list the files saved under
 * Pictures/Ohajiki and read the shadow DownloadManager. Saving goes through a permission flow: an
 * explanation dialog, then the system request answered by answerPermission. setUp makes the
 * external-storage root the parent of the public Pictures directory, so the files saved() lists
 * are the ones the gallery writes.
 */
package co.bribetix.android.ohajiki.gallery

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.activity.GalleryActivity
import co.bribetix.android.ohajiki.answerPermission
import co.bribetix.android.ohajiki.fileProviderAuthority
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

/** The page's image paths reach the gallery: grid, preview, download, share, selection. */
@RunWith(OhajikiTestRunner::class)
class GalleryFragmentTest {
    // A 2x2 PNG.
    private val dataUri = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg=="
    /**
     * The remote image at position 0; it is the path the selection download hands to
     * DownloadManager.
     */
    private val webImage = "https://example.com/img/a.png"
    private lateinit var gallery: GalleryActivity
    private lateinit var fragment: GalleryFragment

    @Before
    fun setUp() {
        // Makes the external-storage root and the directory saved() lists share one location.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile.toPath())
    }

    /** The extraction script hands the page's paths to the bridge; the started gallery comes up. */
    private fun openGallery() {
        val main = startApp()
        val webView = BrowserFragment.findFragment(main)!!.currentWebView!!
        // The bridge the page script calls, registered under "oWebClient"; the cast fails the test
        // if another object is registered.
        val bridge = shadowOf(webView).getJavascriptInterface("oWebClient") as BrowserFragment.PageScriptBridge
        // The order of these paths sets the grid positions: 0 is webImage, 1 is the http image and
        // 2 is the data: image.
        bridge.onImagesExtracted("https:", arrayOf(webImage, "http://example.com/b.jpg", dataUri))
        runLooperUntil(300)
        // The next activity MainActivity started must be the gallery; its intent is reused to
        // build it.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        gallery = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
        runLooperUntil(300)
        // The fragment placed in R.id.fragmentContainer; the cast fails if another fragment is
        // there.
        fragment = gallery.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as GalleryFragment
    }

    private fun <T : View> find(id: Int): T = fragment.view!!.findViewById(id)
    private fun tap(id: Int) = find<View>(id).performClick()
    /**
     * Holders are looked up by adapter position, so !! fails the test if the cell isn't laid out
     * yet.
     */
    private fun cell(i: Int): View {
        runLooperUntil(60) // lets the grid lay out after a change
        return find<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(i)!!.itemView
    }
    private val counter get() = find<TextView>(R.id.textView).text.toString()
    /**
     * listFiles returns null when Pictures/Ohajiki doesn't exist, so this falls back to an empty
     * list.
     */
    private fun saved() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Ohajiki")
            .listFiles()?.toList() ?: listOf()
    /**
     * A getter, so each read sees the current shadow state of the DownloadManager.
     */
    private val downloads get() = shadowOf(gallery.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /**
     * Grants the write permission up front, for a test that doesn't go through the request flow.
     */
    private fun grantStorage() =
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** The system's answer to the last request the gallery made. */
    private fun answerStorage(granted: Boolean) {
        answerPermission(gallery, Manifest.permission.WRITE_EXTERNAL_STORAGE, granted)
    }

    /** Download asks first: the explanation, then the system request on OK. */
    private fun tapDownloadAndConfirm() {
        // Download shows the explanation dialog first; its message must be the
        // download_permission_ask string.
        tap(R.id.buttonDownload)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(gallery.getString(R.string.download_permission_ask), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // OK leads to the system request, which stays open until answerStorage replies.
        runLooperUntil(100)
    }

    @Test
    fun extractedImagesShowInTheGridPreviewDownloadShareAndSelectionDownload() {
        openGallery()
        // Three paths give three cells.
        assertEquals(3, find<RecyclerView>(R.id.rv).childCount)
        // The data: cell gets a drawable because its image is encoded in the URI itself.
        assertNotNull(cell(2).findViewById<ImageView>(R.id.imageView).drawable)

        // The data: cell opens the preview with its counter; next and previous wrap around.
        cell(2).performClick()
        assertEquals(View.VISIBLE, find<View>(R.id.previewWrapper).visibility)
        // The counter is position plus one over the count, so cell 2 shows "3/3"; next from 3 goes
        // to 1 and previous from 1 goes back to 3.
        assertEquals("3/3", counter)
        tap(R.id.buttonNext)
        assertEquals("1/3", counter)
        tap(R.id.buttonPrev)
        assertEquals("3/3", counter)
        assertNotNull(find<ImageView>(R.id.previewView).drawable)

        // Download writes the decoded image under Pictures/Ohajiki and has it scanned.
        tapDownloadAndConfirm()
        // Nothing is written before the system request is answered.
        assertTrue(saved().isEmpty())
        answerStorage(true)
        // single() fails if the grant wrote no file or more than one.
        val file = saved().single()
        // The name is "image" followed by digits, then ".png".
        assertTrue(file.name.matches(Regex("image\\d+\\.png")) && file.length() > 0)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.absolutePath))

        // Share goes to a chooser with a content:// stream from the FileProvider.
        tap(R.id.buttonShare)
        val chooser = shadowOf(gallery).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals(fileProviderAuthority, stream.authority)
        // The shared stream is a file under cacheDir/images, named by the URI's last segment.
        assertTrue(File(File(gallery.cacheDir, "images"), stream.lastPathSegment!!).length() > 0)

        // Back closes the preview; selection mode downloads the chosen cells only.
        gallery.onBackPressed()
        assertEquals(View.GONE, find<View>(R.id.previewWrapper).visibility)
        // Back closed only the preview; the activity keeps running.
        assertFalse(gallery.isFinishing)
        // A cell whose thumbnail has not loaded yet opens the preview without the last image.
        val last = find<ImageView>(R.id.previewView).drawable
        cell(0).performClick()
        assertEquals("1/3", counter)
        // Compares identity: the preview no longer holds the previous drawable.
        assertNotSame(last, find<ImageView>(R.id.previewView).drawable)
        gallery.onBackPressed()
        // Enters selection mode; the next two taps select cells 0 and 2.
        tap(R.id.buttonEdit)
        cell(0).performClick()
        cell(2).performClick()
        tap(R.id.buttonDownloadZip)
        // Only the web image goes through DownloadManager, so there is a single request.
        assertEquals(1, downloads.requestCount)
        assertEquals(Uri.parse(webImage), shadowOf(downloads.getRequest(0)).uri)
        // The destination ends in "image", digits and then "0.png", inside Pictures/Ohajiki.
        assertTrue(shadowOf(downloads.getRequest(0)).destination.path!!.matches(Regex(".*/Pictures/Ohajiki/image\\d+0\\.png")))
        // The file from the first download plus the written data: image make two; the shadow
        // DownloadManager writes nothing.
        assertEquals(2, saved().size)
    }

    @Test
    fun deniedStoragePermissionSavesNothingAndPointsToTheSettings() {
        openGallery()
        cell(2).performClick()
        tapDownloadAndConfirm()
        // A denial leads to a second dialog pointing to the settings, and nothing is saved.
        answerStorage(false)
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(gallery.getString(R.string.download_permission_move_to_settings),
                settings.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(saved().isEmpty())
    }

    @Test
    fun leavingSelectionModeDropsTheSelectionAndBackClosesTheGallery() {
        grantStorage()
        openGallery()
        tap(R.id.buttonEdit)
        cell(0).performClick()
        // The first tap leaves selection mode and the second enters it again.
        tap(R.id.buttonEdit)
        tap(R.id.buttonEdit)
        // The selection made before leaving is gone: the save button does nothing.
        tap(R.id.buttonDownloadZip)
        runLooperUntil(200)
        // No request is made, because leaving selection mode dropped the selected cell.
        assertEquals(0, downloads.requestCount)
        assertTrue(saved().isEmpty())
        // With no preview open, back leaves the gallery.
        gallery.onBackPressed()
        assertTrue(gallery.isFinishing)
    }
}
