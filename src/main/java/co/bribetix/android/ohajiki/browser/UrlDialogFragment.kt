/*
 * A full-screen, transparent dialog with an editable URL field prefilled from the constructor,
 * plus Load and Copy buttons drawn in an icon font. Load trims the input and, only if it is a
 * valid URL, hands it to the target fragment's onActivityResult with RESULT_OK and the text stored
 * under resultMessageKey. The dialog is dismissed in either case. Copy puts a valid URL on the
 * clipboard and shows a success or failure toast, leaving the dialog open.
 */
package co.bribetix.android.ohajiki.browser

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.bribetix.android.ohajiki.IconFont
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.addWhitespaceStrippingFilter
import co.bribetix.android.ohajiki.copyUriToClipboard
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.showToast

class UrlDialogFragment : DialogFragment {

    companion object {
        /**
         * Both keys come from generateUuid once, when the companion is initialized; receivers must
         * read the extra through resultMessageKey itself rather than a literal.
         */
        private val argumentKey = String.generateUuid()
        val resultMessageKey = String.generateUuid()

        internal fun deliverResult(f: UrlDialogFragment, message: String) {
            val data = Intent()
            data.putExtra(resultMessageKey, message)
            // The result is delivered by calling the target directly, so a target fragment must
            // have been set beforehand; its target request code is passed back unchanged.
            f.targetFragment.onActivityResult(f.targetRequestCode, RESULT_OK, data)
        }
    }

    constructor(url: String) : super() {
        this.url = url
    }

    private val url: String

    /**
     * The framework needs a no-argument constructor when it re-creates the fragment; in that case
     * the field starts empty.
     */
    constructor() : this("")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogFragment = this
        val url = this.url
        val d = Dialog(activity, R.style.licenseDialog)
        // A window feature must be requested before setContentView, so this order is required.
        d.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        d.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        d.setContentView(R.layout.dialog_url)
        d.findViewById<EditText>(R.id.inputUA).setText(url, TextView.BufferType.EDITABLE)
        // The whitespace-stripping filter is attached after the prefill, so it applies only to
        // what the user types afterwards.
        d.findViewById<EditText>(R.id.inputUA).addWhitespaceStrippingFilter()
        d.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        d.findViewById<Button>(R.id.buttonLoad).setOnClickListener(LoadClickListener(d, dialogFragment))
        // The button text is rendered with a font asset whose file name comes from the FONTAWESOME
        // string resource.
        d.findViewById<Button>(R.id.buttonLoad).setTypeface(Typeface.createFromAsset(d.context.assets, getString(IconFont.FONTAWESOME.fontNameRes)))

        d.findViewById<Button>(R.id.buttonCopy).setOnClickListener(CopyClickListener(d, dialogFragment))
        d.findViewById<Button>(R.id.buttonCopy).setTypeface(Typeface.createFromAsset(d.context.assets, getString(IconFont.FONTAWESOME.fontNameRes)))

        return d
    }

    private class LoadClickListener(val dialog: Dialog, val urlDialog: UrlDialogFragment) : View.OnClickListener {
        override fun onClick(p0: View?) {
            val editText = dialog.findViewById<EditText>(R.id.inputUA)
            val input = editText.text.toString().trim()
            if (URLUtil.isValidUrl(input)) {
                UrlDialogFragment.deliverResult(urlDialog, input)
            }
            // The dialog closes whether or not a result was sent, so invalid input closes it with
            // nothing delivered.
            dialog.dismiss()
        }
    }

    private class CopyClickListener(val dialog: Dialog, val urlDialog: UrlDialogFragment) : View.OnClickListener {
        override fun onClick(p0: View?) {
            val editText = dialog.findViewById<EditText>(R.id.inputUA)
            val input = editText.text.toString().trim()
            if (URLUtil.isValidUrl(input)) {
                // Copy uses the same trim and validity check as Load.
                val uri = Uri.parse(input)
                uri.copyUriToClipboard(dialog.context)
                dialog.context.showToast(urlDialog.getString(R.string.toast_copy_url))
            }else{
                dialog.context.showToast(urlDialog.getString(R.string.toast_copy_url_failed))
            }
        }
    }
}
