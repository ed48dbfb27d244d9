/*
 * Builds a plain Dialog from a layout and fills its title, fields and button label from the
 * companion's static values. On Done it packs the two fields into an Intent for the target
 * fragment's onActivityResult. Every instance shares the companion's values, and they stay as last
 * set. A caller therefore has to set each one before showing the dialog: a folder flag left true
 * from an earlier call keeps the URL field hidden.
 */
package co.bribetix.android.ohajiki.bookmark

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.bribetix.android.ohajiki.R

/**
 * Asks for a bookmark's name and URL (a folder's name only) and hands both to the target fragment
 * with RESULT_OK; Cancel closes the dialog without sending any result. The values it starts with
 * are set on the companion before it is shown.
 */
class BookmarkDialog : DialogFragment(), View.OnClickListener {

    private lateinit var titleView: TextView
    private lateinit var inputName: EditText
    private lateinit var inputUrl: EditText
    private lateinit var buttonDone: Button
    private lateinit var buttonCancel: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A plain Dialog holding the app's own layout, so Done and Cancel are ordinary buttons
        // rather than dialog buttons.
        return Dialog(activity, R.style.dialog85)
                .apply {
                    View.inflate(this.context, R.layout.dialog_bookmark, null).also {
                        this.setContentView(it)

                        titleView    = it.findViewById(R.id.titleView)
                        inputName    = it.findViewById(R.id.inputName)
                        inputUrl     = it.findViewById(R.id.inputUrl)
                        buttonDone   = it.findViewById(R.id.buttonDone)
                        buttonCancel = it.findViewById(R.id.buttonCancel)

                        titleView.text = title
                        inputName.setText(name)
                        inputUrl.setText(url)
                        // A folder has no URL.
                        inputUrl.visibility = if (isFolder) View.GONE else View.VISIBLE
                        buttonDone.text = positiveText

                        // Both buttons share this one listener, and onClick tells them apart by
                        // identity.
                        buttonDone.setOnClickListener(this@BookmarkDialog)
                        buttonCancel.setOnClickListener(this@BookmarkDialog)
                    }
                }
    }

    override fun onClick(v: View?) {
        when (v) {
            buttonCancel -> {
                dismiss()
            }
            buttonDone -> {
                val intent = Intent()
                intent.putExtra(extraName, inputName.text.toString())
                // Sent even for a folder, where the hidden field still holds the URL last set,
                // which may be empty.
                intent.putExtra(extraUrl, inputUrl.text.toString())
                // With no target fragment set the result goes nowhere, but the dialog still
                // closes.
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                dismiss()
            }
        }
    }

    companion object {
        private var name = ""
        private var url = ""
        private var isFolder = false
        private var title = ""
        private var positiveText = "OK"

        fun setName(value: String) { name = value }
        fun setUrl(value: String) { url = value }
        fun setFolder(value: Boolean) { isFolder = value }
        fun setTitle(value: String) { title = value }
        fun setPositiveText(value: String) { positiveText = value }

        /**
         * Keys under which the receiver reads the two values from the result Intent.
         */
        val extraName = "name"
        val extraUrl = "url"
    }
}
