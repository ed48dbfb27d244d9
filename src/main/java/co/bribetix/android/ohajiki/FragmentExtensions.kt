/*
 * Swaps fragment into the container view with id layout; the commit runs asynchronously, after
 * this call returns.
 */
package co.bribetix.android.ohajiki

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

fun FragmentActivity.replaceFragment(fragment: Fragment, layout: Int) {
    supportFragmentManager?.beginTransaction()?.replace(layout, fragment)?.commit()
}
