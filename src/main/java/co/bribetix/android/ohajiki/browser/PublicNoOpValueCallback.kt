/*
 * A public script result callback whose handling of any value is empty.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

object PublicNoOpValueCallback : ValueCallback<Any> {
    override fun onReceiveValue(value: Any?) {}
}
