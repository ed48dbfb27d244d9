/*
 * Touch listener on a tab's web view that handles single-pointer events for three gestures: a
 * horizontal swipe to switch tabs, a pull-down at the top of the page to reload, and vertical
 * flings that hide or show the tabs, toolbar and status bar. The gesture state lives on
 * BrowserFragment rather than here. A true blockLongPress means a horizontal swipe is under way, a
 * non-null pull start means a pull-down is being tracked, and reloadArmed records whether that
 * pull has passed its threshold. ACTION_MOVE starts a gesture and tracks it. ACTION_UP commits it
 * or reverts it, and ACTION_CANCEL discards it.
 */
package co.bribetix.android.ohajiki.browser

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.AnalyticsManager
import co.bribetix.android.ohajiki.MainActivity
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.animateAlpha
import co.bribetix.android.ohajiki.animateFloatValue
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.fadeIn
import co.bribetix.android.ohajiki.getViewCenter
import co.bribetix.android.ohajiki.keyName
import co.bribetix.android.ohajiki.pullDownWebPageGesture
import co.bribetix.android.ohajiki.show
import co.bribetix.android.ohajiki.tab.Tab
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * tabLayout is the container that the swipe moves. tabView's tag identifies the current tab when
 * asking tabsFragment for its neighbours.
 */
class TabSwipeListener(val browser: BrowserFragment, private val tabLayout: RelativeLayout, private val tabView: BrowserWebView) : View.OnTouchListener {
    override fun onTouch(v: View?, ev: MotionEvent): Boolean {

        // Multi-touch events skip all handling and return false, leaving pinch and other gestures
        // to the web view.
        if (ev.pointerCount == 1) {

            val x = ev.x
            val y = ev.y
            val rx = ev.rawX
            val ry = ev.rawY

            // The cast assumes this listener is only attached to a BrowserWebView, since any other
            // view would throw ClassCastException.
            val view = v as BrowserWebView

            // The raw screen point is stored on every event, so after an up it holds the release
            // point, which is where the link ripple is drawn.
            browser.setLongPressPoint(PointF(rx, ry))

            when (ev.action) {

                // Clears any swipe flag and records the time and raw point of the press, which the
                // up branch uses to tell a tap from a drag.
                MotionEvent.ACTION_DOWN -> {
                    browser.toolbarFragment?.resetCircles()

                    browser.setBlockLongPress(false)
                    browser.setTouchDownTime(Date().time)
                    browser.setLastTouchPoint(PointF(rx, ry))
                }

                MotionEvent.ACTION_UP -> {

                    if (browser.isBlockLongPress()) {

                        // The horizontal tab swipe ends here.

                        browser.setBlockLongPress(false)

                        // Restores the haptic feedback that was turned off when the swipe began.
                        view.isHapticFeedbackEnabled = true

                        val coordinates = IntArray(2)
                        // The layout's on-screen x is its drag offset, because move events shift
                        // it by setting its left margin.
                        tabLayout.getLocationOnScreen(coordinates)

                        val offset = coordinates[0]

                        val width = tabLayout.measuredWidth
                        // To commit, the tab must be dragged more than 15% of its width. For
                        // example, a width of 1080 gives 162 px, so an offset of -200 goes left,
                        // while 100 snaps back.
                        val offsetFactor = width * 0.15
                        val goLeft = offset < -offsetFactor
                        val goRight = offset > offsetFactor

                        if (!goLeft && !goRight) {

                            // Not swiped far enough: animate the tab back.
                            tabLayout.animateFloatValue(0f, 1f, WidthMarginAnimation(width, offset), NoOpAction)

                            val favicon = browser.faviconView

                            if (favicon != null) {

                                val faviconWidth = favicon.measuredWidth

                                // A zero-width side view was never dragged open, so it is removed
                                // at once instead of being animated shut.
                                if (faviconWidth == 0) {
                                    browser.view!!.findViewById<RelativeLayout>(R.id.wrapper).removeView(favicon)
                                } else {
                                    favicon.animateFloatValue(1f, 0f, ScaleWidthAnimation(faviconWidth, this, width), RemoveImageView(favicon, this, width))
                                }
                            }

                            val thumb = browser.thumbnailView

                            if (thumb != null) {

                                val thumbWidth = thumb.measuredWidth

                                if (thumbWidth == 0) {
                                    browser.view!!.findViewById<RelativeLayout>(R.id.wrapper).removeView(thumb)
                                } else {
                                    thumb.animateFloatValue(1f, 0f, ShrinkWidthAnimation(thumbWidth, this, width), RemoveImageViewAlt(thumb, this, width))
                                }
                            }

                        } else {

                            // Determine tag of tab to switch to.

                            var nextTag: String? = null
                            val tabs = browser.tabsFragment

                            if (tabs != null) {

                                // Dragging left (a negative offset) brings in the next tab, and
                                // dragging right brings in the previous one. nextTag stays null
                                // when there is no neighbour.
                                nextTag = if (goLeft) tabs.nextTabTag(tabView.tag) else tabs.previousTabTag(tabView.tag)

                                // Bring the destination tab to the front.

                                val destinationTag = nextTag

                                if (destinationTag != null) {
                                    // Raising the destination tab's wrapper to z 100 keeps it in
                                    // front while the current tab fades and slides away.
                                    browser.findTabByTag(destinationTag)?.wrapper?.setZ(100f)
                                }
                            }

                            // Fades the current tab out over 200 ms, and the callback then selects
                            // nextTag if there is one.
                            tabLayout.animateAlpha(200, 0f, SelectTabIfPresent(tabs, nextTag))

                            val params = tabLayout.layoutParams as RelativeLayout.LayoutParams
                            val leftMargin = params.leftMargin

                            // Slides the tab the rest of the way off from its current left margin,
                            // and ResetLayoutAction restores the layout when the animation
                            // finishes.
                            tabLayout.animateFloatValue(0f, 1f, SlideMarginAnimation(tabLayout, leftMargin, this, goLeft, goRight, width), ResetLayoutAction(tabLayout))

                            if (goLeft) {
                                // Going left, only the right-hand view (thumbnailView, the next
                                // tab's icon) stays, so the left-hand faviconView is dropped at
                                // once.
                                browser.view!!.findViewById<RelativeLayout>(R.id.wrapper).removeView(browser.faviconView)

                                // Show next tab's thumbnail.

                                val thumb = browser.thumbnailView

                                if (thumb != null) {

                                    thumb.animateAlpha(200, 0f, NoOpActionB)

                                    val thumbWidth = thumb.measuredWidth

                                    // The thumbnail widens by width - thumbWidth until it fills
                                    // the tab width, and is then removed.
                                    thumb.animateFloatValue(0f, 1f, ExpandWidthAnimation(thumbWidth, width - thumbWidth, this, width), RemoveThumbnailView(this, width))
                                }

                            } else {
                                // Mirror of the left case: the right-hand view is dropped, and the
                                // left-hand faviconView, showing the previous tab's icon, widens
                                // to full width.
                                browser.view!!.findViewById<RelativeLayout>(R.id.wrapper).removeView(browser.thumbnailView)

                                // Show previous tab's thumbnail.

                                val favicon = browser.faviconView

                                if (favicon != null) {

                                    favicon.animateAlpha(200, 0f, NoOpActionC)

                                    val faviconWidth = favicon.measuredWidth

                                    favicon.animateFloatValue(0f, 1f, WidthOffsetAnimation(faviconWidth, width - faviconWidth, this, width), RemoveFaviconView(this, width))
                                }
                            }
                        }

                    } else {

                        // Handle a regular up action.

                        if (browser.getLastTouchPoint() != null && Date().time - browser.getTouchDownTime() < 300) {

                            // Together with the 300 ms check, a tap also needs the release to be
                            // within 10 dp of the press on each axis.
                            if (Math.abs(rx - browser.getLastTouchPoint()!!.x) < 10.0f.dipToPx() && Math.abs(ry - browser.getLastTouchPoint()!!.y) < 10.0f.dipToPx()) {

                                // Act on up touch event for links and image links.

                                when (view.hitTestResult.type) {
                                    // Only taps on links or image links get a ripple, placed at
                                    // the release point stored by setLongPressPoint.
                                    WebView.HitTestResult.SRC_ANCHOR_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {

                                        val point = browser.getLongPressPoint()

                                        if (point != null) {
                                            (browser.activity as? MainActivity)?.showRippleAt(point)
                                        }
                                    }
                                }
                            }
                        }

                        // The release time is recorded whether or not a tap was recognised.
                        browser.setTouchUpTime(Date().time)

                        // A non-null pull start means a pull-down was being tracked. It holds the
                        // raw y where the pull started.
                        if (browser.getPullStartY() != null) {

                            // We do a re-load action.

                            if (browser.isReloadArmed()) {
                                // Reload fires only if the pull crossed the threshold and was not
                                // pulled back under it before release.
                                browser.reload()

                                // Show animation on reload icon.

                                (browser.activity as? MainActivity)?.playRipple(browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).getViewCenter(), 600, 1f, 2.5f, 1f, 0f, 40.dipToPx(), R.string.fa_rotate_right, browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).rotation)

                                // Logs a gesture event whose keyName value is the pull-down
                                // gesture.
                                AnalyticsManager.getAnalytics().logEvent(co.bribetix.android.ohajiki.gesturePref, Bundle().apply { putString(keyName, pullDownWebPageGesture) })
                            }

                            // Fade out reload icon.

                            browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).animateAlpha(200, 0f, HideReloadIcon(this))
                        }
                    }

                    // Cleared on every up, so each new pull has to pass the top-of-page check in
                    // ACTION_MOVE again.
                    browser.setPullStartY(null)
                }

                MotionEvent.ACTION_MOVE -> {

                    // While search is visible, moves go straight to the web view, and none of the
                    // gestures below run.
                    if (BrowserFragment.isSearchVisible()) {
                        return false
                    }

                    if (browser.isBlockLongPress()) {

                        // Handle horizontal pull on tab.

                        val width = tabLayout.measuredWidth
                        // The offset is measured from the raw x saved when the swipe was
                        // recognised, not from the down event.
                        val offset = (rx - browser.getTouchDownX()).toInt()

                        val params = RelativeLayout.LayoutParams(width, MATCH_PARENT)

                        params.leftMargin = offset
                        // Equal and opposite margins shift the layout without resizing it. For
                        // example, an offset of -150 gives a left margin of -150 and a right
                        // margin of 150.
                        params.rightMargin = -offset

                        tabLayout.layoutParams = params

                        browser.faviconView?.let {
                            // The left view's width follows a rightward drag, clamped to 0..width.
                            // On a 1080 px tab, an offset of 300 gives 300 and an offset of -300
                            // gives 0.
                            val thumbParams = RelativeLayout.LayoutParams(max(min(width, offset), 0), MATCH_PARENT)
                            thumbParams.topMargin = browser.statusBarHeight
                            it.layoutParams = thumbParams
                        }

                        browser.thumbnailView?.let {
                            val thumbParams = RelativeLayout.LayoutParams(max(min(width, -offset), 0), MATCH_PARENT)
                            // The right view starts at the tab's shifted right edge and widens as
                            // the drag goes left.
                            thumbParams.leftMargin = offset + width
                            thumbParams.topMargin = browser.statusBarHeight
                            it.layoutParams = thumbParams
                        }

                        // Consuming the move keeps the web view from scrolling the page during a
                        // swipe.
                        return true

                    } else {

                        view.velocityTracker.addMovement(ev)
                        // Units of 1000 make the velocities pixels per second.
                        view.velocityTracker.computeCurrentVelocity(1000)

                        val xVelocity = view.velocityTracker.xVelocity
                        val yVelocity = view.velocityTracker.yVelocity
                        val browserWidth = tabLayout.measuredWidth
                        val browserHeight = tabLayout.measuredHeight

                        val xVel = Math.abs(xVelocity)

                        // A swipe starts only when content is not scrolling, horizontal speed is
                        // over 300 px/s and more than four times the vertical speed, and the page
                        // cannot scroll any further the way the finger is moving it.
                        if (!view.contentScrolling && xVel > 300f && xVel > 4f * Math.abs(yVelocity) && !view.canScrollHorizontally(-xVelocity.toInt())) {

                            // This is a horizontal scroll.

                            // Create the side icon views.

                            val creator = ImageViewCreator(this)

                            // New side views are made for each swipe: faviconView on the left for
                            // the previous tab and thumbnailView on the right for the next.
                            browser.faviconView = creator.createImageView()
                            browser.thumbnailView = creator.createImageView()

                            // Both side views start at zero width below the status bar, and later
                            // moves widen them.
                            browser.faviconView?.let {
                                val thumbParams = RelativeLayout.LayoutParams(0, browserHeight - browser.statusBarHeight)
                                thumbParams.topMargin = browser.statusBarHeight
                                it.layoutParams = thumbParams
                            }

                            browser.thumbnailView?.let {
                                val thumbParams = RelativeLayout.LayoutParams(0, browserHeight - browser.statusBarHeight)
                                thumbParams.topMargin = browser.statusBarHeight
                                it.layoutParams = thumbParams
                            }

                            browser.tabsFragment?.let {
                                // Load previous icon.
                                val prev = it.previousTabTag(view.tag)

                                if (prev != null) {
                                    val icon = Tab.TabIconCache.loadIcon(it.context!!.applicationContext, prev)
                                    // The cached icon is tried first, then the tab's favicon. If
                                    // neither exists, the view stays blank.
                                    var thumb: Bitmap? = icon ?: browser.findTabByTag(prev)?.getFavicon()

                                    if (thumb != null) {
                                        browser.faviconView?.setImageBitmap(thumb)
                                    }
                                }

                                // Load next icon.
                                val next = it.nextTabTag(view.tag)

                                if (next != null) {
                                    val icon = Tab.TabIconCache.loadIcon(it.context!!.applicationContext, next)
                                    var thumb: Bitmap? = icon ?: browser.findTabByTag(next)?.getFavicon()

                                    if (thumb != null) {
                                        browser.thumbnailView?.setImageBitmap(thumb)
                                    }
                                }
                            }

                            // We went already past the horizontal threshold.
                            // No turning back.

                            browser.setBlockLongPress(true)
                            // Haptics stay off during the swipe and are restored on up or cancel.
                            view.isHapticFeedbackEnabled = false

                            // Later offsets are measured from this point, so the tab starts moving
                            // from where the swipe was recognised, without a jump.
                            browser.setTouchDownX(rx)
                            browser.setTouchDownY(ry)

                        } else if (view.scrollY == 0 && !view.canScrollVertically(-yVelocity.toInt()) && browser.getPullStartY() == null) {

                            // This is a vertical scroll at top: start tracking the pull-down.

                            browser.setPullStartY(ry)

                            // Change image of underlay.

                            browser.view!!.findViewById<ImageView>(R.id.iconReloadBg).setImageDrawable(ContextCompat.getDrawable(browser.context!!, R.drawable.shape_circle_button_inactive1))

                            browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).show()
                            // The icon is shown but fully transparent, and its alpha then rises
                            // with the pull.
                            browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).alpha = 0f

                            // Every pull starts disarmed.
                            browser.setReloadArmed(false)
                        }

                        if (browser.getPullStartY() != null) {

                            val threshold = 100.dipToPx()

                            // Pull distance is damped to 45% of finger travel, so a 300 px drag
                            // gives 135.
                            val scroll = ((ry - browser.getPullStartY()!!) * 0.45f).toInt()

                            val iconDimen = 40.dipToPx()

                            // Past the threshold, the icon's position, rotation and alpha stay as
                            // they were at the last in-range move. Alpha reaches 1 at the
                            // threshold.
                            if (scroll <= threshold) {

                                val params = RelativeLayout.LayoutParams(iconDimen, iconDimen)

                                // The icon slides down from one icon height above the top. At the
                                // threshold its top margin is 100 dp - 40 dp = 60 dp, and it is
                                // centred horizontally.
                                params.topMargin = -iconDimen + scroll
                                params.leftMargin = (browserWidth - iconDimen) / 2

                                browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).layoutParams = params
                                // The rotation in degrees equals the damped pull, so the icon
                                // turns as it is pulled.
                                browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).rotation = scroll.toFloat()
                                // Opacity grows linearly with the pull, so half the threshold
                                // gives 0.5.
                                browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).alpha = scroll.toFloat() / threshold
                            }

                            // Change image of underlay.

                            if (scroll < threshold && browser.isReloadArmed()) {

                                // Falling back under the threshold disarms reload and restores the
                                // inactive background.
                                browser.setReloadArmed(false)
                                browser.view!!.findViewById<ImageView>(R.id.iconReloadBg).setImageDrawable(ContextCompat.getDrawable(browser.context!!, R.drawable.shape_circle_button_inactive1))

                            } else if (scroll >= threshold && !browser.isReloadArmed()) {

                                // Crossing the threshold arms reload, swaps in the active
                                // background and plays a ripple. The flag makes this happen once
                                // per crossing.
                                browser.setReloadArmed(true)
                                browser.view!!.findViewById<ImageView>(R.id.iconReloadBg).setImageDrawable(ContextCompat.getDrawable(browser.context!!, R.drawable.shape_circle_button1))

                                // Animate icon.

                                (browser.activity as? MainActivity)?.playRipple(browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).getViewCenter(), 400, 1f, 1.5f, 1f, 0f, iconDimen, R.string.fa_rotate_right, browser.view!!.findViewById<RelativeLayout>(R.id.iconReloadWrapper).rotation)
                            }
                        }

                        // The tabs and toolbar are left alone when fixed in Settings.
                        if (!browser.barsFixed) {

                            // Hide or show the tabs and toolbar.

                            if (browser.isBarsShown() && yVelocity < -200.dipToPx()) {

                                // A fast upward fling (under -200 dp/s) fades out the tabs and
                                // toolbar. Clearing barsShown stops this repeating until they
                                // are shown again.
                                browser.tabsFragment?.let {
                                    it.view?.let {
                                        // HideTabsView runs after the 200 ms fade finishes.
                                        it.animateAlpha(200, 0f, HideTabsView(it))
                                    }
                                }

                                browser.toolbarFragment?.let {
                                    it.view?.let {
                                        it.animateAlpha(200, 0f, HideToolbarView(it))
                                    }
                                }

                                // Clearing the flag stops later moves from repeating the fade
                                // until the bars are shown again.
                                browser.setBarsShown(false)

                            } else if (!browser.isBarsShown() && yVelocity > 400.dipToPx()) {

                                // A downward fling faster than 400 dp/s shows the bars again.
                                // Between -200 and 400 dp/s, nothing changes.
                                browser.tabsFragment?.let {
                                    it.view?.let {
                                        it.show()
                                        it.fadeIn()
                                    }
                                }

                                browser.toolbarFragment?.let {
                                    it.view?.let {
                                        it.show()
                                        it.fadeIn()
                                    }
                                }

                                browser.setBarsShown(true)
                            }
                        }

                        // The status bar uses the same fling thresholds but ignores barsFixed.
                        if (browser.statusBarVisible) {

                            if (yVelocity < -200.dipToPx()) {

                                // Hiding sets fullscreen, and the layout flag keeps content laid
                                // out behind the bar.
                                browser.activity!!.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                browser.statusBarVisible = false
                            }

                        } else {

                            if (yVelocity > 400.dipToPx()) {

                                // Showing keeps only LAYOUT_FULLSCREEN, so content stays laid out
                                // under the bar.
                                browser.activity!!.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                browser.statusBarVisible = true
                            }
                        }
                    }

                    // Moves outside a swipe return false, so the web view still scrolls.
                    return false
                }

                MotionEvent.ACTION_CANCEL -> {

                    // A cancelled swipe is not animated: the tab snaps back to full size and both
                    // side views are removed.
                    if (browser.isBlockLongPress()) {

                        browser.setBlockLongPress(false)

                        // Remove temporary thumbnails.

                        tabLayout.setLayoutParams(RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

                        browser.view!!.findViewById<RelativeLayout>(R.id.wrapper).removeView(browser.faviconView)
                        browser.view!!.findViewById<RelativeLayout>(R.id.wrapper).removeView(browser.thumbnailView)
                    }

                    view.isHapticFeedbackEnabled = true

                    browser.setTouchUpTime(Date().time)
                    // Cancel also drops any pull-down being tracked, without reloading.
                    browser.setPullStartY(null)
                }
            }
        }

        // Every event except a swipe move falls through to the web view.
        return false
    }

}
