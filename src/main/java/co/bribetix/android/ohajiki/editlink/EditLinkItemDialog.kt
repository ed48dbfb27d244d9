/*
 * Keeps one link item's tag, title, URL and bitmap in its fragment arguments and shows the title
 * and URL in two editable fields. On OK it returns all four in an Intent to the target fragment's
 * onActivityResult. Only the title and URL can change here. The tag and bitmap come back as they
 * were passed in, so the receiver can match the result to its item. The extra keys stay private
 * and reach callers only through the companion's getters.
 */
package co.bribetix.android.ohajiki.editlink

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import co.bribetix.android.ohajiki.R

/**
 * Edits the title and URL of one link item and hands them, with the item's tag and its bitmap as
 * it came, to the target fragment with RESULT_OK; Cancel closes the dialog without a result.
 */
class EditLinkItemDialog() : DialogFragment(), View.OnClickListener {

    private lateinit var inputTitle: EditText
    private lateinit var inputUrl: EditText
    private lateinit var buttonOk: Button
    private lateinit var buttonCancel: Button

    /**
     * The values go into the arguments, so a dialog restored after recreation still has them.
     */
    constructor(tag: String, title: String, url: String, bitmap: Bitmap?) : this() {
        // Arguments are set while the fragment is still new. The framework recreates the dialog
        // through the no-argument constructor and restores this bundle.
        arguments = Bundle().apply {
            putString(extraId, tag)
            putString(extraTitle, title)
            putString(extraUrl, url)
            putParcelable(extraBitmap, bitmap)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity, R.style.dialog85)
                .apply {
                    View.inflate(this.context, R.layout.dialog_edit_link_item, null).also {
                        this.setContentView(it)

                        inputTitle   = it.findViewById(R.id.inputTitle)
                        inputUrl     = it.findViewById(R.id.inputUrl)
                        buttonOk     = it.findViewById(R.id.buttonOk)
                        buttonCancel = it.findViewById(R.id.buttonCancel)

                        // Without arguments, as when built with the no-argument constructor, both
                        // fields start empty.
                        inputTitle.setText(arguments?.getString(extraTitle) ?: "")
                        inputUrl.setText(arguments?.getString(extraUrl) ?: "")

                        buttonOk.setOnClickListener(this@EditLinkItemDialog)
                        buttonCancel.setOnClickListener(this@EditLinkItemDialog)
                    }
                }
    }

    override fun onClick(v: View?) {
        when(v) {
            buttonCancel -> {
                dismiss()
            }
            buttonOk -> {
                val intent = Intent()
                // The tag is echoed back unchanged so the receiver can tell which item was edited.
                // It is null if no arguments were given.
                intent.putExtra(extraId, arguments?.getString(extraId))
                intent.putExtra(extraTitle, inputTitle.text.toString())
                intent.putExtra(extraUrl, inputUrl.text.toString())
                // The bitmap passes through untouched and is null if none was given.
                intent.putExtra(extraBitmap, arguments?.getParcelable<Bitmap>(extraBitmap))
                // The caller must set a target fragment and request code before showing the
                // dialog.
                targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                dismiss()
            }
        }
    }

    companion object {
        private const val extraId = "extra_id"
        private const val extraTitle = "extra_title"
        private const val extraUrl = "extra_url"
        private const val extraBitmap = "extra_bitmap"

        fun getExtraId(): String = extraId
        fun getExtraTitle(): String = extraTitle
        fun getExtraUrl(): String = extraUrl
        fun getExtraBitmap(): String = extraBitmap
    }

}
