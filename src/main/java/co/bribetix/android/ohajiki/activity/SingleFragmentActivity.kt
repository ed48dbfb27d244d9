/*
 * A base activity that inflates activity_single_fragment and places the fragment from
 * createFragment into fragmentContainer. Subclasses supply only the fragment. The fragment is
 * added on first creation alone, and after recreation the restored instance is reused.
 */
package co.bribetix.android.ohajiki.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

import co.bribetix.android.ohajiki.R

abstract class SingleFragmentActivity : FragmentActivity() {
    protected abstract fun createFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)

        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager?.findFragmentById(R.id.fragmentContainer)

        // Because the restored fragment is reused, createFragment is not called again after
        // recreation, so any setup done there runs only once per fresh start.
        if (fragmentManager != null && fragment == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, createFragment())
                    .commit()
        }
    }
}
