/*
 * Hosts a video view handed in from elsewhere inside a wrapper layout that is transparent and
 * ignores taps until a video is attached. setVideoView moves the given view into the wrapper and
 * turns it black and clickable. A video assigned before the view exists is attached in
 * onViewCreated. onDestroyView detaches the video, clears the field and tells the BrowserFragment
 * found in the activity that the video closed.
 */
package co.bribetix.android.ohajiki.browser

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment

class VideoFragment : Fragment() {

    companion object : TaggedFragment<VideoFragment> {
        private val fragmentClass = VideoFragment::class

        override var tag: String = "euMmWfbhBAte6zspYxkjZKuV"
    }

    @JvmField
    var videoView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_video, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.view!!.findViewById<RelativeLayout>(R.id.wrapper).isClickable = false
        this.view!!.findViewById<RelativeLayout>(R.id.wrapper).setBackgroundColor(Color.TRANSPARENT)
        // Replays a video assigned before the layout existed; with null, only the field is set.
        setVideoView(videoView)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        if (videoView != null) {
            // Detaching the video here lets the view be placed in another parent later, and
            // clearing the field keeps the fragment from holding onto it.
            this.view!!.findViewById<RelativeLayout>(R.id.wrapper).removeView(videoView)
            videoView = null
        }
        // The BrowserFragment is notified even when no video was attached, and nothing happens if
        // none is found.
        BrowserFragment.findFragment(activity)?.onVideoClosed()
        super.onDestroyView()
    }

    /**
     * Requires the fragment's view to exist, since the wrapper is looked up through view!!.
     */
    fun setVideoView(v: View?) {
        videoView = v
        if (null != v) {
            this.view!!.findViewById<RelativeLayout>(R.id.wrapper).setBackgroundColor(Color.BLACK)
            this.view!!.findViewById<RelativeLayout>(R.id.wrapper).isClickable = true
            val vparent = v.parent
            // Only a RelativeLayout parent is detached here, so a view with any other kind of
            // parent must already be detached before it is passed in, because addView accepts only
            // views that have no parent.
            val parent = when (vparent) {
                is RelativeLayout -> vparent
                else -> null
            }
            parent?.removeView(v)
            this.view!!.findViewById<RelativeLayout>(R.id.wrapper).addView(v)
        }

    }

}
