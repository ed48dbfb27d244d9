/*
 * A dialog click listener whose click handling does nothing at all.
 */
package co.bribetix.android.ohajiki.browser

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
