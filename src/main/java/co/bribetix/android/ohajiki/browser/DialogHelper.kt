/*
 * Click listeners for alert dialog buttons. OpenInNewTabListener sends an open-URL intent for a
 * new tab, and NoOpClickListener does nothing beyond the dismissal that dialog buttons already
 * cause.
 */
package co.bribetix.android.ohajiki.browser

import android.content.Context
import android.content.DialogInterface

import kotlin.jvm.internal.Ref

import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.showToast
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent

class DialogHelper {
  companion object {
    private val tag = String.generateUuid()
    /**
     * Only the URL and context are used; the reference and label are kept but never read.
     */
    class OpenInNewTabListener(
        private val url:String,
        @Suppress("UNUSED_PARAMETER") private val ref: Ref.ObjectRef<*>,
        @Suppress("UNUSED_PARAMETER") private val label: String,
        private val context: Context
    ): DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface?, which: Int) {
        sendOpenUrlIntent(context, url, OpenMode.OPEN_IN_NEW_TAB)
      }
    }
    object NoOpClickListener: DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface?, which: Int) {
        //NOOP
      }
    }
    class ActionClickListener(
        private val url:String,
        private val ref: Ref.ObjectRef<*>,
        private val label: String,
        private val context: Context
    ): DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface?, which: Int) {
        context.showToast("")
      }
    }
  }
}
