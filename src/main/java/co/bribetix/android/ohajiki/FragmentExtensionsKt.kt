package co.bribetix.android.ohajiki

import android.support.v4.b.j
import android.support.v4.b.k

fun k.replaceFragment(fragment: j, layout: Int) {
    // Every step is null-safe, so if any step returns null, nothing further runs.
    c()?.a()?.a(layout, fragment)?.a()
}
