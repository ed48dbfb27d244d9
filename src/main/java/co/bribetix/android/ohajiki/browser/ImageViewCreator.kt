/*
 * Builds an ImageView with the fragment's context and a black background in night mode or a white
 * one otherwise. It adds the view to the wrapper layout and returns it.
 */
package co.bribetix.android.ohajiki.browser

import android.graphics.Color
import android.widget.ImageView
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R

internal class ImageViewCreator(private val listener: TabSwipeListener) : () -> ImageView {

    override fun invoke(): ImageView = createImageView()

    fun createImageView() = ImageView(listener.browser.requireContext()).apply {
        setBackgroundColor(if (listener.browser.nightMode) Color.BLACK else Color.WHITE)
        // view!! throws NullPointerException if the fragment has no view yet.
        listener.browser.view!!.findViewById<RelativeLayout>(R.id.wrapper)
            .addView(this)
    }
}
