/*
 * Keeps one current toast, and assigning any new value, including null, first cancels the toast
 * held before.
 */
package co.bribetix.android.ohajiki

import android.widget.Toast

/**
 * 現在表示されているトーストを保持するオブジェクトです。
 */
object ToastHolder {

    var toast: Toast? = null
        set(value) {
            field?.cancel()
            field = value
        }

}
