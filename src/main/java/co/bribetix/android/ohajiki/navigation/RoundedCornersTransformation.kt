/*
 * A Picasso transformation that redraws a bitmap into a new ARGB_8888 bitmap of the same size,
 * keeping only a rounded rectangle of the given radius. The shader paints the source inside the
 * shape, and the corners outside stay transparent. The source is then recycled.
 */
package co.bribetix.android.ohajiki.navigation

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundedCornersTransformation(private val radius: Int) : Transformation {
  private val margin = 0

  override fun transform(source: Bitmap): Bitmap {
    val paint = Paint()
    paint.isAntiAlias = true
    // CLAMP extends the edge pixels, though the rect never goes past the source bounds because
    // margin is 0.
    paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

    val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    canvas.drawRoundRect(
      RectF(margin.toFloat(), margin.toFloat(),
        (source.width - margin).toFloat(), (source.height - margin).toFloat()),
      radius.toFloat(), radius.toFloat(), paint)

    // Picasso expects the input to be recycled whenever a different bitmap is returned.
    if (source != output) {
      source.recycle()
    }
    return output
  }

  /**
   * The key is constant, so Picasso's cache does not tell apart instances with different radii.
   */
  override fun key(): String = "rounded"
}
