/*
 * Shared dialog click listener that ignores every click, doing nothing at all.
 */
package co.bribetix.android.ohajiki.browser

import android.content.DialogInterface

object IgnoreDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
