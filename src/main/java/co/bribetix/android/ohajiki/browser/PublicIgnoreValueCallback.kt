/*
 * A public script result callback that accepts any value and ignores it.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

object PublicIgnoreValueCallback : ValueCallback<Any> {
    override fun onReceiveValue(value: Any?) {}
}
