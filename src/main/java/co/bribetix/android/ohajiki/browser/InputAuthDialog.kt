/*
 * Shows a fullscreen dialog that collects a name and a password and passes them to the fragment
 * set as its target. onCreateDialog builds the window, binds the views to the lateinit fields and
 * wires both buttons to onClick, so these fields are set before any click arrives. Done puts both
 * strings into an Intent under the companion's generated keys and calls the target's
 * onActivityResult with RESULT_OK. Cancel only dismisses, so the target gets no result.
 */
package co.bribetix.android.ohajiki.browser

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.postDelayedCancellable
import co.bribetix.android.ohajiki.generateUuid

class InputAuthDialog : DialogFragment(), View.OnClickListener {

    private lateinit var inputName: EditText
    private lateinit var inputPass: EditText
    private lateinit var buttonDone: Button
    private lateinit var buttonCancel: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity, R.style.inputAuthDialog)
                .apply {
                    this.window.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )

                    View.inflate(this.context, R.layout.dialog_input_auth, null).also {
                        this.setContentView(it)
                        // A transparent window background lets only the inflated layout show,
                        // without the style's default frame behind it.
                        this.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                        inputName   = it.findViewById(R.id.inputName) as EditText
                        inputPass   = it.findViewById(R.id.inputP) as EditText
                        buttonDone  = it.findViewById(R.id.buttonDone) as Button
                        buttonCancel= it.findViewById(R.id.buttonCancel) as Button

                        buttonDone.setOnClickListener(this@InputAuthDialog)
                        buttonCancel.setOnClickListener(this@InputAuthDialog)
                    }

                    // Simulate a tap on the name field shortly after showing so it gets focus
                    postDelayedCancellable(100) {
                        // A down event followed by an up event at (0, 0) in the field's own
                        // coordinates acts as a tap, which focuses the field.
                        inputName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                        inputName.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
                    }
                }
    }

    override fun onResume() {
        // These flags go on the host activity's decor view, not on the dialog window, so the
        // activity stays fullscreen while the dialog is shown.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        super.onResume()
    }

    override fun onClick(v: View?) {
        // Clicks are matched by reference to the bound buttons, and clicks from any other view
        // have no effect.
        when(v) {
            buttonCancel -> {
                dismiss()
            }
            buttonDone -> {
                val nameStr: String? = inputName.text?.toString()
                val passStr: String? = inputPass.text?.toString()
                // Only a null Editable blocks the result, and empty strings still pass; when it is
                // blocked, the dialog stays open.
                if (nameStr != null && passStr != null) {
                    val intent = Intent()
                    intent.putExtra(keyName, nameStr)
                    intent.putExtra(keyPass, passStr)
                    // The target fragment and request code must be set before the dialog is shown,
                    // because the result goes straight to that fragment.
                    targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                    dismiss()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Extra keys come from generateUuid, so callers must read them via getKeyName and
         * getKeyPass.
         */
        private val keyOther = String.generateUuid()
        /**
         * This value is evaluated once, when the companion initializes, so it stays fixed for the
         * process but is not a compile-time constant.
         */
        private val keyName = String.generateUuid()
        private val keyPass = String.generateUuid()

        fun getKeyName(): String = keyName
        fun getKeyPass(): String = keyPass
    }

}
