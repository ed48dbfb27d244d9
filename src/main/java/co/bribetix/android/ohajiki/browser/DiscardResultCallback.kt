/*
 * A script result callback that accepts any value and does nothing with it.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

internal object DiscardResultCallback : ValueCallback<Any> {
    override fun onReceiveValue(value: Any?) {}
}
