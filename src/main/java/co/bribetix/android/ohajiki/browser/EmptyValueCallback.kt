/*
 * A script result callback that receives any value and ignores it.
 */
package co.bribetix.android.ohajiki.browser

import android.webkit.ValueCallback

internal object EmptyValueCallback : ValueCallback<Any> {
    override fun onReceiveValue(value: Any?) {}
}
