/*
 * Puts a CircleButtonsFragment with editMode switched on into buttonsContainer, but only when no
 * fragment is already attached there.
 */
package co.bribetix.android.ohajiki.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment

class EditCircleButtonActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_circle_button)

        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager?.findFragmentById(R.id.buttonsContainer)

        // When the activity is recreated, the fragment manager restores the old fragment, so this
        // check keeps a second copy from being added on top of it.
        if (fragmentManager != null && fragment == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.buttonsContainer, CircleButtonsFragment().apply { editMode = true })
                    .commit()
        }
    }
}
