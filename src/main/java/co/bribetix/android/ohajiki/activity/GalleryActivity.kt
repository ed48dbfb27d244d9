/*
 * Shows a GalleryFragment and keeps a list of item strings for it. The list is read from the
 * launching intent, or else from saved state, and it is saved again whenever the activity saves
 * its state. A back press first closes a visible preview overlay and only leaves the activity when
 * no preview is showing. On finish the screen slides out toward the bottom.
 */
package co.bribetix.android.ohajiki.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.RelativeLayout

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.gallery.GalleryFragment
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.hide
import co.bribetix.android.ohajiki.isVisible

class GalleryActivity : SingleFragmentActivity() {
    companion object {
        private val LOG_TAG = String.generateUuid()
        var EXTRA_ITEMS_KEY = "cVRkCErKYrrjBiwExNiMq2mW"
    }

    override fun createFragment(): Fragment = GalleryFragment()

    var items: List<String> = listOf()

    /**
     * items is filled before super.onCreate, so it is already set when the base class adds or
     * restores the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The intent extra wins whenever it is present. Saved state is used only when the intent
        // has no such extra. If neither has the list, items stays an empty list.
        intent?.getStringArrayListExtra(EXTRA_ITEMS_KEY)?.also {
            items = it
        } ?: savedInstanceState?.also {
            items = it.getStringArrayList(EXTRA_ITEMS_KEY) ?: listOf()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.also {
            // putStringArrayList needs an ArrayList, so the read-only list is copied into one.
            it.putStringArrayList(EXTRA_ITEMS_KEY, ArrayList(items))
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
    }

    override fun onBackPressed() {
        // This chain gives false when a preview was just hidden, true when the preview is not
        // visible, and null when the container does not hold a GalleryFragment. Both true and null
        // fall through to the default back handling.
        supportFragmentManager.findFragmentById(R.id.fragmentContainer).let { fragment ->
            (fragment as? GalleryFragment)?.let { galleryFragment ->
                galleryFragment.view!!.findViewById<RelativeLayout>(R.id.previewWrapper).let { view ->
                    if (view.isVisible()) {
                        view.hide()
                        galleryFragment.previewVisible = false
                        false
                    } else {
                        true
                    }
                }
            }
        }.also { result ->
            // Only a closed preview consumes the back press
            if (false != result) {
                super.onBackPressed()
            }
        }
    }
}
