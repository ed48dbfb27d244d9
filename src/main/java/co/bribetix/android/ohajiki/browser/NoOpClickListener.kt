/*
 * A dialog click listener that ignores both the dialog and the pressed button.
 */
package co.bribetix.android.ohajiki.browser

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
