/*
 * A dialog dismiss listener that takes no action on dismissal.
 */
package co.bribetix.android.ohajiki.browser

import android.content.DialogInterface

object NoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {}
}
