/*
 * A WebView for one tab that carries the state BrowserFragment and its clients read and write: the
 * tab tag, the wrapper, open and leave dates, the last host, the once-per-load flags and the
 * progress-bar cancel function. It checks the network before a one-argument loadUrl, records where
 * a single finger last touched, and turns requestFocusNodeHref messages into requests to open a
 * background tab. Most overrides only call super.
 */
package co.bribetix.android.ohajiki.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.RelativeLayout

import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.isNetworkConnected
import co.bribetix.android.ohajiki.showNoInternetDialog
import co.bribetix.android.ohajiki.navigation.ImagePathScripts
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent

import java.util.Date

@Suppress("DEPRECATION")
class BrowserWebView(context: Context) : WebView(context) {
  companion object {
    private val logTag = String.generateUuid()
  }


  /**
   * The cast throws if the view has no parent or its parent is not a RelativeLayout; createWebView
   * always puts it in one.
   */
  val wrapper: RelativeLayout
    get() {
      return parent as RelativeLayout
    }
  var contentScrolling: Boolean = false
  var yahoo: Boolean = false
  /**
   * createWebView replaces this with the tab's tag.
   */
  var tag: String = "0"
  var dateLastOpened: Date? = null
  var dateLastLeft: Date = Date()
  var lastTouchPoint: PointF? = null
  var lastURL: String = ""
  var lastHost: String = ""
  /**
   * Obtained once per view and recycled in destroy, so it must not be used after that.
   */
  val velocityTracker: VelocityTracker = VelocityTracker.obtain()
  var whiteHost = false
  var tempHostsWhite = HashSet<String>()
  var tempHostsBlack = HashSet<String>()
  /**
   * Set in onPageFinished and invoked in onPageStarted.
   */
  var timerHideProgressbarDelay: (()-> Unit)? = null
  var onceFavicon = false
  var oncePreview = false
  /**
   * The Handler uses the looper of the thread that built the view.
   */
  var messageHandler = Handler(UrlMessageCallback(context))
  init {
    setLayerType(View.LAYER_TYPE_HARDWARE, null)
  }
  /**
   * When offline, the URL is not loaded and the fragment shows the no-internet dialog. The context
   * must be a MainActivity or the cast throws. Only this one-argument overload checks the network.
   */
  override fun loadUrl(url: String?) {
    if (!context.isNetworkConnected()) {
      val parent = BrowserFragment.findFragment(context as MainActivity) ?: return
      (parent.activity ?: return).showNoInternetDialog()
    } else {
      super.loadUrl(url)
    }
  }
  object NoOpValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
      // noop.
    }
  }
  fun runPageScript() {
    // Runs only when the script setting is on, which it is by default.
    if (AppSettings.getBoolean(AppSettings.scriptEnabledKey, true)) {
      this@BrowserWebView.evaluateJavascript(
          ImagePathScripts.closeTag,
          NoOpValueCallback)
    }
  }
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
  }
  override fun onViewRemoved(view: View?) {
    // Removing any child drops the hardware layer set in init.
    setLayerType(View.LAYER_TYPE_NONE, null)
    super.onViewRemoved(view)
  }
  override fun destroy() {
    velocityTracker.recycle()
    super.destroy()
  }
  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)
  }
  override fun onTouchEvent(event:MotionEvent?): Boolean {
    // Only single-finger events record a point, in raw screen coordinates; multi-touch events
    // leave lastTouchPoint as it was.
    return if (event == null) {
      super.onTouchEvent(event)
    } else when(event.pointerCount) {
      1 -> {
        lastTouchPoint =
            PointF(event.rawX, event.rawY)
        super.onTouchEvent(event)
      }
      else -> super.onTouchEvent(event)
    }
  }
  override fun hasNestedScrollingParent(): Boolean {
    return super.hasNestedScrollingParent()
  }
  override fun dispatchNestedScroll(
      dxConsumed: Int,
      dyConsumed: Int,
      dxUnconsumed: Int,
      dyUnconsumed: Int,
      offsetInWindow: IntArray?
  ): Boolean {
    return super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)
  }
  override fun scrollBy(x: Int, y: Int) {
    super.scrollBy(x, y)
  }
  override fun scrollTo(x: Int, y: Int) {
    super.scrollTo(x, y)
  }
  override fun computeScroll() {
    super.computeScroll()
  }
  override fun dispatchNestedPreScroll(
      dx: Int,
      dy: Int,
      consumed: IntArray?,
      offsetInWindow: IntArray?
  ): Boolean {
    return super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
  }
  override fun flingScroll(vx: Int, vy: Int) {
    super.flingScroll(vx, vy)
  }
  override fun startNestedScroll(axes: Int): Boolean {
    return super.startNestedScroll(axes)
  }
  override fun stopNestedScroll() {
    // contentScrolling becomes true when a nested scroll stops and false on over-scroll.
    contentScrolling = true
    super.stopNestedScroll()
  }
  override fun isScrollContainer(): Boolean {
    return super.isScrollContainer()
  }
  override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
    super.onScrollChanged(l, t, oldl, oldt)
  }
  override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
    contentScrolling = false
    super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
  }
  override fun onNestedFling(target: View?, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
    return super.onNestedFling(target, velocityX, velocityY, consumed)
  }
  override fun onNestedPreFling(target: View?, velocityX: Float, velocityY: Float): Boolean {
    return super.onNestedPreFling(target, velocityX, velocityY)
  }
  override fun onNestedPrePerformAccessibilityAction(target: View?, action: Int, args: Bundle?): Boolean {
    return super.onNestedPrePerformAccessibilityAction(target, action, args)
  }
  override fun onNestedPreScroll(target: View?, dx: Int, dy: Int, consumed: IntArray?) {
    super.onNestedPreScroll(target, dx, dy, consumed)
  }
  override fun onNestedScroll(target: View?, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
    super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
  }
  override fun onNestedScrollAccepted(child: View?, target: View?, axes: Int) {
    super.onNestedScrollAccepted(child, target, axes)
  }
  override fun onStartNestedScroll(child: View?, target: View?, nestedScrollAxes: Int): Boolean {
    return super.onStartNestedScroll(child, target, nestedScrollAxes)
  }
  override fun onStopNestedScroll(target: View?) {
    super.onStopNestedScroll(target)
  }
  /**
   * Reads the "url" entry that requestFocusNodeHref puts in the message data. URLs that fail
   * URLUtil.isValidUrl are ignored. Returning false lets the Handler's own handleMessage run as
   * well.
   */
  class UrlMessageCallback(val context: Context): Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
      (msg.data.get("url") as? String)?.also { u ->
        if (URLUtil.isValidUrl(u)) {
          sendOpenUrlIntent(context, u, OpenMode.OPEN_IN_NEW_TAB_WITH_KEEP_CURRENT_AT_NEXT)
        }
      }
      return false
    }

  }
}
