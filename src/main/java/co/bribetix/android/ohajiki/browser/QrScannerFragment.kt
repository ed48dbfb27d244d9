/*
 * Runs a camera QR reader and shows each decoded text in a scrollable result view, letting the
 * user share that text or open it in a new tab when it is a valid URL. onViewCreated disables the
 * share button and configures the reader, and onResume and onPause start and stop the camera with
 * the lifecycle. Each read stops the camera and writes the result; a URL then raises a confirm
 * dialog, while any other text enables sharing and restarts scanning at once. The dialogShowing
 * flag blocks further reads while that dialog is open, and its cancel paths clear the flag and
 * restart the camera.
 */
package co.bribetix.android.ohajiki.browser

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageButton
import android.widget.TextView
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.removeSelf
import co.bribetix.android.ohajiki.show
import com.dlazaro66.qrcodereaderview.QRCodeReaderView

class QrScannerFragment : Fragment(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Tags the share chooser launch, and is matched in onActivityResult to decide whether to
     * restart the camera.
     */
    private val requestCode = 3829
    /**
     * Set just before the open-URL dialog is shown and cleared only by its Cancel button or cancel
     * listener; onQRCodeRead does nothing while it is true.
     */
    var dialogShowing = false

    companion object : TaggedFragment<QrScannerFragment> {
        private val fragmentClass = QrScannerFragment::class

        override var tag: String = "bdZLiwbBLwYpyMhcMqUp6BcK"

        /**
         * Returns whatever the result view currently shows; it needs the fragment's view to exist,
         * or the !! throws.
         */
        internal fun getResultText(fragment: QrScannerFragment): String =
                fragment.view!!.findViewById<TextView>(R.id.resultView).text.toString()

        internal fun getRequestCode(fragment: QrScannerFragment): Int = fragment.requestCode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_qr_scanner, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Sharing stays off until enableShareButton runs, which happens after a non-URL read or
        // after the user declines to open a URL.
        this.view!!.findViewById<ImageButton>(R.id.shareButton).isEnabled = false
        val icon = ResourcesCompat.getDrawable(resources, R.mipmap.ic_share_disabled, null)
        this.view!!.findViewById<ImageButton>(R.id.shareButton).setImageDrawable(icon)
        this.view!!.findViewById<ImageButton>(R.id.shareButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val text: String = QrScannerFragment.getResultText(this@QrScannerFragment)
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                // The decoded text itself is used as the chooser's title.
                val shareIntent = Intent.createChooser(sendIntent, text)
                // The chooser is started through the host activity, so its result reaches the
                // activity first; this fragment restarts the camera only if onActivityResult is
                // called with this request code.
                activity.startActivityForResult(shareIntent, QrScannerFragment.getRequestCode(this@QrScannerFragment))
            }
        })
        // Lets long decoded text scroll inside the result view instead of being cut off.
        this.view!!.findViewById<TextView>(R.id.resultView).movementMethod = ScrollingMovementMethod()

        // Captured because inside run, this refers to the reader view, not the fragment.
        val fragment = this
        this.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview).run {
            setOnQRCodeReadListener(fragment)
            setQRDecodingEnabled(true)
            // Refocuses every 2000 ms.
            setAutofocusInterval(2000L)
            setTorchEnabled(false)
            setBackCamera()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onQRCodeRead(text: String, points: Array<PointF>) {
        if (null != text && !dialogShowing) {
            // Stopping the camera first means no further reads arrive while this result is
            // handled.
            this.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview).stopCamera()
            this.view!!.findViewById<TextView>(R.id.resultView).text = text
            if (URLUtil.isValidUrl(text)) {

                dialogShowing = true
                val builder = AlertDialog.Builder(activity)
                builder.setMessage("Open this URL?\n\n$text")
                builder.setPositiveButton(R.string.c_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val context = activity
                        if (null != context) {
                            sendOpenUrlIntent(context, text, OpenMode.OPEN_IN_NEW_TAB)
                        }
                        // This OK path neither resets dialogShowing nor restarts the camera,
                        // because the fragment removes itself after sending the URL.
                        this@QrScannerFragment.removeSelf()
                    }
                })
                builder.setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialogShowing = false

                        enableShareButton()
                        this@QrScannerFragment.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview).startCamera()
                    }
                })
                // Handles dismissal by back press or outside touch with the same recovery as the
                // Cancel button, so scanning never stays stopped.
                builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface?) {
                        dialogShowing = false

                        enableShareButton()
                        this@QrScannerFragment.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview).startCamera()
                    }
                })
                builder.create().show()

            } else {
                // Text that is not a URL can only be shared, so scanning resumes immediately.
                enableShareButton()
                this.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview).startCamera()
            }
        }
    }

    private fun enableShareButton() {
        // The guard makes the icon swap and enabling happen only on the first call.
        if (!this.view!!.findViewById<ImageButton>(R.id.shareButton).isEnabled) {
            this.view!!.findViewById<ImageButton>(R.id.shareButton).show()
            this.view!!.findViewById<ImageButton>(R.id.shareButton).isEnabled = true
            val icon = ResourcesCompat.getDrawable(resources, R.mipmap.ic_share, null)
            this.view!!.findViewById<ImageButton>(R.id.shareButton).setImageDrawable(icon)
        }
    }

    override fun onResume() {
        super.onResume()
        this.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview).startCamera()
    }

    override fun onPause() {
        super.onPause()
        this.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview).stopCamera()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code is passed to the superclass unchanged.
        if (requestCode == this.requestCode) {
            this.view!!.findViewById<QRCodeReaderView>(R.id.qrdecoderview).startCamera()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
