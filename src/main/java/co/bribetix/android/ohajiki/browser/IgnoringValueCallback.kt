/*
 * A script result callback that takes any value and discards it unread.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

internal object IgnoringValueCallback : ValueCallback<Any> {
    override fun onReceiveValue(value: Any?) {}
}
