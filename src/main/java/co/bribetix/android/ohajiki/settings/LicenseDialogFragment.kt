package co.bribetix.android.ohajiki.settings

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.TextView
import co.bribetix.android.ohajiki.R

/**
 * Shows the license text with an OK button that closes the dialog. It takes no arguments and
 * sends no result to its target fragment.
 */
class LicenseDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity, R.style.licenseDialog)
                .apply {
                    View.inflate(this.context, R.layout.dialog_license, null).also {
                        this.setContentView(it)
                        it.findViewById<TextView>(R.id.licenseText).setText(R.string.license_text)
                        it.findViewById<Button>(R.id.buttonOk).setOnClickListener {
                            this@LicenseDialogFragment.dismiss()
                        }
                    }
                }
    }
}
