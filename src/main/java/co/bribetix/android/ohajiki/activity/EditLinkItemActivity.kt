/*
 * Shows an EditLinkFragment through the single-fragment host, and when it finishes it plays a
 * slide-in-from-left and slide-out-to-right transition in place of the default one.
 */
package co.bribetix.android.ohajiki.activity

import android.support.v4.app.Fragment

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.editlink.EditLinkFragment

class EditLinkItemActivity : SingleFragmentActivity() {
    companion object {
        private val LOG_TAG = String.generateUuid()
    }

    override fun createFragment(): Fragment {
        return EditLinkFragment()
    }

    override fun finish() {
        super.finish()
        // overridePendingTransition has to come right after finish() for these animations to
        // replace the default exit transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }
}
