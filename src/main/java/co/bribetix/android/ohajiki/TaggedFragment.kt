package co.bribetix.android.ohajiki

import android.support.v4.b.j
import android.support.v4.b.k

internal interface TaggedFragment<out T : j> {
    val tag: String

    object FragmentLookup {
        fun <T : j> findFragment(taggedFragment: TaggedFragment<T>, activity: k?): T? {
            // Returns null when activity is null or nothing matches the tag. T is erased, so the
            // cast checks only j, not T itself.
            @Suppress("UNCHECKED_CAST")
            return activity?.c()?.a(taggedFragment.tag) as? T
        }
    }
}
