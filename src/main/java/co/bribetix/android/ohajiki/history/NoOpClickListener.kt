/*
 * A dialog button listener with an empty body, so the cancel button only closes the dialog.
 */
package co.bribetix.android.ohajiki.history

import android.content.DialogInterface

internal object NoOpClickListener  : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
