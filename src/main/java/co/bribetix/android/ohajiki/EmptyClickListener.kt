/*
 * Supplies one shared dialog click handler whose onClick ignores both the dialog and the button
 * index.
 */
package co.bribetix.android.ohajiki

import android.content.DialogInterface

class EmptyClickListener: DialogInterface.OnClickListener {
    companion object {
        val emptyClickInstance = EmptyClickListener()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
