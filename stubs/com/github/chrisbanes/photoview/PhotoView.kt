// Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView), the gallery's zoomable image
// preview (fragment_gallery's previewView), which is not served here: a plain ImageView without pinch zoom.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr)
