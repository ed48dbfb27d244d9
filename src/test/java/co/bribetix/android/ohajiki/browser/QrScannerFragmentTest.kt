/*
 * Tests the QR scanner screen under Robolectric: QR images are made with ZXing and fed straight to
 * the reader view's decodeFrame, with no camera involved. openScanner starts the app, fires the
 * QR_SCAN circle action, checks that no scanner appears before the camera permission is answered,
 * and then answers it. scanner, reader and shareButton are looked up again from the fragment
 * container on every read. A scanned URL is offered in an AlertDialog, where the positive button
 * opens a new tab and the negative one goes back to scanning. Other text fills the result view and
 * enables sharing.
 */
package co.bribetix.android.ohajiki.browser

import co.bribetix.android.ohajiki.answerPermission
import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.widget.ImageButton
import android.widget.TextView
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.OhajikiTestRunner
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment
import co.bribetix.android.ohajiki.runLooperUntil
import co.bribetix.android.ohajiki.startApp
import co.bribetix.android.ohajiki.tab.TabStore
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** QR_SCAN asks for the camera, then a scanned URL opens in a new tab, other text is shared. */
@RunWith(OhajikiTestRunner::class)
class QrScannerFragmentTest {
    private lateinit var main: MainActivity
    /**
     * The safe cast yields null when the container is empty or holds another fragment, so
     * assertNull(scanner) means the scanner is not shown.
     */
    private val scanner get() = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer2) as? QrScannerFragment
    private val reader get() = scanner!!.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview)
    private val shareButton get() = scanner!!.view!!.findViewById<ImageButton>(R.id.shareButton)

    /** The QR_SCAN circle action, then the system's answer to the camera request. */
    private fun openScanner(granted: Boolean) {
        main = startApp()
        CircleButtonsFragment.findFragment(main)!!.actionCallbacks[ActionType.QR_SCAN]!!.invoke()
        runLooperUntil(100)
        // The scanner must not appear before the permission answer.
        assertNull(scanner)
        answerPermission(main, Manifest.permission.CAMERA, granted)
    }

    /** A camera frame showing a QR code of [text]. */
    private fun frame(text: String): Bitmap {
        // ZXing encodes the text as a 200 by 200 bit matrix in which true marks a dark module.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Pixels are laid out row by row: index 401 gives x = 401 % 200 = 1 and y = 401 / 200 = 2,
        // black where the matrix is set.
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)
    }

    /**
     * Returns the decoded text, or null when the reader ignores the frame; the looper then runs so
     * the screen can react to the result.
     */
    private fun scan(text: String): String? = reader.decodeFrame(frame(text)).also { runLooperUntil(200) }

    /**
     * The most recent dialog shown; the cast fails if it is not an AlertDialog.
     */
    private fun urlDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun scannedUrlOpensInANewTabAndClosesTheScanner() {
        openScanner(true)
        val count = TabStore.getInstance().items.size
        assertEquals("https://example.com/qr", scan("https://example.com/qr"))
        // Only the end of the message is checked, because the text before the URL comes from
        // resources.
        assertTrue(urlDialog().findViewById<TextView>(android.R.id.message)!!.text.endsWith("https://example.com/qr"))
        urlDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runLooperUntil(300)
        assertEquals(count + 1, TabStore.getInstance().items.size)
        assertEquals("https://example.com/qr", TabStore.getInstance().items.last().url)
        assertEquals("https://example.com/qr", shadowOf(BrowserFragment.findFragment(main)!!.currentWebView!!).lastLoadedUrl)
        assertNull(scanner)
    }

    @Test
    fun scannedTextIsShownAndShared() {
        openScanner(true)
        // Sharing stays disabled until something has been read.
        assertFalse(shareButton.isEnabled)
        scan("hello from a QR code")
        assertEquals("hello from a QR code", scanner!!.view!!.findViewById<TextView>(R.id.resultView).text.toString())
        assertTrue(shareButton.isEnabled)
        shareButton.performClick()
        // The chooser is recorded at once on click, with no wait.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("hello from a QR code", send.getStringExtra(Intent.EXTRA_TEXT))
        // The camera runs on after a text.
        assertEquals("more text", scan("more text"))
    }

    @Test
    fun whileTheUrlIsOfferedFramesAreIgnoredAndCancelResumesScanning() {
        openScanner(true)
        val count = TabStore.getInstance().items.size
        scan("https://example.com/first")
        val offer = urlDialog()
        // The camera stops while the URL is offered: another code is not read.
        assertNull(scan("https://example.com/second"))
        // The same instance means no second dialog was opened for the ignored frame.
        assertSame(offer, urlDialog())
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        runLooperUntil(200)
        assertEquals(count, TabStore.getInstance().items.size)
        // The cancelled URL still counts as a result, so sharing stays enabled.
        assertTrue(shareButton.isEnabled)
        // Scanning goes on after cancel.
        assertEquals("https://example.com/second", scan("https://example.com/second"))
    }

    @Test
    fun deniedCameraPermissionShowsNoScanner() {
        openScanner(false)
        assertNull(scanner)
    }
}
