// Stand-in for QRCodeReaderView (com.dlazaro66.qrcodereaderview.QRCodeReaderView), which is not served here.
// The camera is a device: startCamera/stopCamera/setBackCamera/torch/autofocus only record state.
// Frames are handed in through decodeFrame (luminance bytes or a Bitmap); while the camera runs and
// decoding is enabled, each frame is decoded with zxing's QRCodeReader and a found text goes to the listener.
package com.dlazaro66.qrcodereaderview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class QRCodeReaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnQRCodeReadListener {
        fun onQRCodeRead(text: String, points: Array<PointF>)
    }

    private var listener: OnQRCodeReadListener? = null
    var decodingEnabled = false
        private set
    var cameraRunning = false
        private set
    var backCamera = true
        private set
    var torchEnabled = false
        private set
    var autofocusInterval = 0L
        private set

    fun setOnQRCodeReadListener(listener: OnQRCodeReadListener?) {
        this.listener = listener
    }

    fun setQRDecodingEnabled(enabled: Boolean) {
        decodingEnabled = enabled
    }

    fun setAutofocusInterval(intervalMillis: Long) {
        autofocusInterval = intervalMillis
    }

    fun setTorchEnabled(enabled: Boolean) {
        torchEnabled = enabled
    }

    fun setBackCamera() {
        backCamera = true
    }

    fun setFrontCamera() {
        backCamera = false
    }

    fun startCamera() {
        cameraRunning = true
    }

    fun stopCamera() {
        cameraRunning = false
    }

    /** A camera frame as luminance (the Y plane of a preview frame), width x height bytes. */
    fun decodeFrame(luminance: ByteArray, width: Int, height: Int): String? =
            decode(PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))

    /** A camera frame as a bitmap. */
    fun decodeFrame(frame: Bitmap): String? {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        return decode(RGBLuminanceSource(frame.width, frame.height, pixels))
    }

    /**
     * Frames arrive only while the camera runs; they are decoded only while decoding is enabled.
     * Returns the text handed to the listener, or null.
     */
    private fun decode(source: LuminanceSource): String? {
        if (!cameraRunning || !decodingEnabled) return null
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
