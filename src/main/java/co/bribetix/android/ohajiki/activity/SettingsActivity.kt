/*
 * Hosts SettingsFragment. While it is open, the window's system UI flags are set to layout-stable.
 * When it is destroyed, the fullscreen flags are put back before teardown. On finish the screen
 * slides out toward the bottom.
 */
package co.bribetix.android.ohajiki.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.settings.SettingsFragment

class SettingsActivity : SingleFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.apply {
            // Assigning the flag replaces the whole systemUiVisibility value, so any flags set
            // earlier are cleared.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }
    override fun createFragment(): Fragment = SettingsFragment()

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        window.decorView.apply {
            // The flags are set before super.onDestroy() runs, while the decor view is still
            // there.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
