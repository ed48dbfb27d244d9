package co.bribetix.android.ohajiki.browser

import android.view.MotionEvent
import android.view.View

class BrowserFragment {
  class NoTouchListener: View.OnTouchListener {
    /**
     * Returning false leaves the event unconsumed, so the view handles the touch as usual.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
      // noop.
      return false
    }
  }
}
