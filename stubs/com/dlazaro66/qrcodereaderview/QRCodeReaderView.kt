// Stand-in for QRCodeReaderView (com.dlazaro66.qrcodereaderview.QRCodeReaderView), the camera view
// QrScannerFragment scans with, which is not served here. The camera is a device: startCamera and
// stopCamera only say whether frames are taken; focus, torch and camera choice do nothing. A frame is
// handed in through decodeFrame; while the camera runs and decoding is enabled it is decoded with
// zxing's QRCodeReader and a found text goes to the listener.
package com.dlazaro66.qrcodereaderview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class QRCodeReaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnQRCodeReadListener {
        fun onQRCodeRead(text: String, points: Array<PointF>)
    }

    private var listener: OnQRCodeReadListener? = null
    private var decodingEnabled = false
    private var cameraRunning = false

    fun setOnQRCodeReadListener(listener: OnQRCodeReadListener?) {
        this.listener = listener
    }

    fun setQRDecodingEnabled(enabled: Boolean) {
        decodingEnabled = enabled
    }

    fun setAutofocusInterval(intervalMillis: Long) {}

    fun setTorchEnabled(enabled: Boolean) {}

    fun setBackCamera() {}

    fun startCamera() {
        cameraRunning = true
    }

    fun stopCamera() {
        cameraRunning = false
    }

    /**
     * A camera frame. Frames are taken only while the camera runs and decoded only while decoding
     * is enabled. Returns the text handed to the listener, or null.
     */
    fun decodeFrame(frame: Bitmap): String? {
        if (!cameraRunning || !decodingEnabled) return null
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        val source = RGBLuminanceSource(frame.width, frame.height, pixels)
        val result = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return null
        }
        val points = result.resultPoints?.filterNotNull()?.map { PointF(it.x, it.y) }?.toTypedArray() ?: arrayOf()
        listener?.onQRCodeRead(result.text, points)
        return result.text
    }
}
