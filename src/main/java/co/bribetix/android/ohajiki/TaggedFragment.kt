package co.bribetix.android.ohajiki

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

interface TaggedFragment<out T : Fragment> {
    val tag: String

    fun findFragment(activity: FragmentActivity?): T? {
        // Returns null when activity is null or nothing matches the tag. T is erased, so the
        // cast checks only Fragment, not T itself.
        @Suppress("UNCHECKED_CAST")
        return activity?.supportFragmentManager?.findFragmentByTag(tag) as? T
    }
}
