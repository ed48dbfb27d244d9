/*
 * Hosts a browser fragment, a circle-button fragment and a tab-bar fragment, and maps each circle
 * action to a lambda that acts on the current BrowserFragment's web view or opens an overlay
 * fragment or another activity. A URL or search query arriving by intent is turned into a URL: at
 * a cold start it is stored on the intent, and later ones are sent on as open-in-new-tab requests.
 * Back presses first close overlay containers in a fixed order, then the in-page search, then web
 * history, and finally need a second press within eight seconds to exit. Ripples are short-lived
 * CircleButtonView instances added to fragmentContainer3 and removed by a listener when their
 * animation stops.
 */
package co.bribetix.android.ohajiki

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.SearchManager
import android.content.Intent
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.widget.RelativeLayout
import co.bribetix.android.ohajiki.activity.SettingsActivity
import co.bribetix.android.ohajiki.browser.BrowserFragment
import co.bribetix.android.ohajiki.browser.BrowserWebView
import co.bribetix.android.ohajiki.browser.DefaultAnimatorListener
import co.bribetix.android.ohajiki.browser.WebViewHelper
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.circle.CircleButtonView
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment
import co.bribetix.android.ohajiki.history.HistoryFragment
import co.bribetix.android.ohajiki.history2.SearchFragment
import co.bribetix.android.ohajiki.navigation.ImagePathScripts
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.SearchEngine
import co.bribetix.android.ohajiki.navigation.openWithChooser
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.tab.TabFragment
import co.bribetix.android.ohajiki.tab.TabStore

class MainActivity : AppCompatActivity(), BrowserFragment.MainCallback {
    companion object {
        private val prefKey = String.generateUuid()
    }

    /**
     * True from the first exit-path back press until the delayed reset runs or a second press
     * finishes the activity.
     */
    private var exitPending = false
    /**
     * Holds the value returned by postDelayedCancellable; it is invoked on the next back press
     * that reaches the exit logic.
     */
    private var exitCallback: (() -> Unit)? = null

    /**
     * Looked up by tag on every read, so the action lambdas find the fragment live when tapped
     * rather than holding an instance that may have been replaced.
     */
    private val browserFragment: BrowserFragment?
        get() = BrowserFragment.findFragment(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lays content out behind the status bar and hides it.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.activity_main)
        // A web search handed in at a cold start becomes the intent's URL, which TabFragment opens.
        if (savedInstanceState == null && intent.data == null) {
            intent.getStringExtra(SearchManager.QUERY)?.let {
                intent.data = Uri.parse(SearchEngine.findByOffset(AppSettings.getSearchEngine()).buildSearchUrl(it))
            }
        }
        // After a configuration change the fragment manager has already restored the fragments, so
        // the lookups by tag find them and no duplicates are added.
        supportFragmentManager?.let { fm ->
            var fragment = BrowserFragment.findFragment(this)
            var cbFragment = CircleButtonsFragment.findFragment(this)
            var tabFragment = TabFragment.findFragment(this)
            val ft = fm.beginTransaction()
            // Only add the fragments that were not restored
            if (fragment == null) {
                fragment = BrowserFragment()
                ft.add(R.id.fragmentContainer, fragment, BrowserFragment.tag)
            }
            if (cbFragment == null) {
                cbFragment = CircleButtonsFragment()
                ft.add(R.id.fragmentCircleButtonsContainer, cbFragment, CircleButtonsFragment.tag)
            }
            if (tabFragment == null) {
                tabFragment = TabFragment()
                ft.add(R.id.fragmentTabBarContainer, tabFragment, TabFragment.tag)
            }
            // The callbacks below are set on the fragment instance itself, whether new or
            // restored, so they are in place even though the commit runs later.
            ft.commit()
            // GO_BACK and GO_FORWARD yield the WebViewHelper result, or false when there is no
            // fragment or current web view.
            cbFragment?.actionCallbacks = hashMapOf(
                    ActionType.GO_BACK to { browserFragment?.let { bf -> bf.currentWebView?.let { WebViewHelper.goBack(it) } ?: false } },
                    ActionType.GO_FORWARD to { browserFragment?.let { bf -> bf.currentWebView?.let { WebViewHelper.goForward(it) } ?: false } },
                    ActionType.RELOAD to { browserFragment?.reload() },
                    ActionType.CLOSE to { browserFragment?.let { bf ->
                        val tag = bf.currentWebView?.tag
                        // A null tag means there is no current web view, and the close action does
                        // nothing.
                        if (tag != null) {
                            bf.removeTab(tag)
                            val tabLinearLayout = bf.tabsFragment
                            // Read before the loop below dismisses the closed tab's item from the
                            // tab bar.
                            val previousTabTag = tabLinearLayout?.previousTabTag(tag)
                            tabLinearLayout?.let { tll ->
                                val adapter = tll.adapter
                                // The index into TabStore items is used as the adapter position.
                                // Only the first item with a matching tag is dismissed.
                                for ((i, tabItem) in TabStore.getInstance().items.withIndex()) {
                                    if (tabItem.tag == tag) {
                                        adapter.dismissItem(i)
                                        val repo = tll.getTabRepository()
                                        repo?.removeTab(tabItem.tag)
                                        break
                                    }
                                }
                            }
                            // The current tab is cleared first. The last remaining wrapper's first
                            // child then becomes current. When no wrappers remain (lastIndex is
                            // -1), the previous tab is selected from the tab bar instead.
                            bf.setCurrentTab(null)
                            // Each child of webListWrapper is a wrapper whose first child is a web
                            // view. The `!!` throws if the fragment's view has been destroyed.
                            val ll = bf.view!!.findViewById<View>(R.id.webListWrapper) as RelativeLayout
                            // For example, 3 wrappers give lastIndex 2 and select the web view in
                            // the third one; no wrappers give -1 and fall through to the tab bar.
                            val lastIndex = ll.childCount - 1
                            if (lastIndex >= 0) {
                                val newTabWebView = (ll.getChildAt(lastIndex) as? RelativeLayout)?.getChildAt(0) as? BrowserWebView
                                if (newTabWebView != null) {
                                    bf.setCurrentTab(newTabWebView)
                                }
                            } else if (previousTabTag != null) {
                                tabLinearLayout?.selectTab(previousTabTag)
                            }
                        }
                    } },
                    ActionType.SEARCH to { browserFragment?.let { bf ->
                        val af = bf.activity
                        val trFm = af?.supportFragmentManager
                        // Opens search only when its container is empty, so repeated taps do not
                        // stack fragments.
                        if (trFm != null && trFm.findFragmentById(R.id.fragmentSearchContainer) == null) {
                            bf.activity.replaceFragment(SearchFragment(), R.id.fragmentSearchContainer)
                        }
                    } },
                    ActionType.BOOKMARK to { browserFragment?.openBookmarks() },
                    ActionType.ADD_BOOKMARK to { browserFragment?.showBookmarks(true) },
                    ActionType.QR_SCAN to { browserFragment?.requestCameraPermission() },
                    ActionType.SHARE to { browserFragment?.let {
                        // Sharing stops quietly when there is no web view or the URL cannot be
                        // made valid.
                        val wv = it.currentWebView ?: return@let
                        val url = wv.url?.toValidUrl() ?: return@let
                        val title = wv.title
                        // A title Foo and URL U give the text "Foo" U, with the quotes included.
                        // The same text also titles the chooser.
                        val text = "\"${title}\" $url"
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        it.activity.startActivityForResult(Intent.createChooser(intent, text), it.requestCodeMain)
                    } },
                    ActionType.HISTORY to { browserFragment?.let { bf ->
                        val af = bf.activity
                        val hisFm = af?.supportFragmentManager
                        if (hisFm != null && hisFm.findFragmentById(R.id.fragmentHistoryContainer) == null) {
                            bf.activity.replaceFragment(HistoryFragment(), R.id.fragmentHistoryContainer)
                        }
                    } },
                    ActionType.TAB to { browserFragment?.showTabList() },
                    ActionType.SETTINGS to { browserFragment?.let { bf ->
                        val intent = Intent(bf.activity, SettingsActivity::class.java)
                        // The result comes back to onActivityResult with requestCodeSettings,
                        // where the circle actions are refreshed.
                        bf.activity.startActivityForResult(intent, requestCodeSettings)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        // The settings screen slides in from the bottom.
                        bf.activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
                    } },
                    ActionType.OPEN_IN_OTHER_BROWSER to { browserFragment?.let { bf ->
                        val w = bf.currentWebView
                        // Only a URL that URLUtil accepts is handed to the chooser.
                        if (w != null && URLUtil.isValidUrl(w.url)) {
                            val af = bf.activity
                            af.openWithChooser(w.url)
                        }
                    } },
                    ActionType.TOGGLE_DARKNESS_MODE to { browserFragment?.let { bf ->
                        val darknessMode = AppSettings.getBoolean(AppSettings.darknessModeKey, true)
                        AppSettings.setBoolean(AppSettings.darknessModeKey, !darknessMode)
                        // The toast describes the new state: if the old value was false, the mode
                        // is now on.
                        val message = if (!darknessMode) {
                            bf.getFragmentString(R.string.darkness_on)
                        } else {
                            bf.getFragmentString(R.string.darkness_off)
                        }
                        val af = bf.activity
                        af.showToast(message)
                        // A local broadcast of darknessChangedAction lets listeners in this
                        // process react to the change.
                        val lbm = LocalBroadcastManager.getInstance(bf.activity)
                        val intent = Intent(darknessChangedAction)
                        lbm.sendBroadcast(intent)
                        // Makes Unit the lambda's value instead of the Boolean returned by
                        // sendBroadcast.
                        Unit
                    } },
                    ActionType.SIMPLE_VIEW to { browserFragment?.let { bf ->
                        val wv = bf.currentWebView
                        if (wv != null) {
                            try {
                                // Reads the raw simplify_styles script into a string using the
                                // platform default charset.
                                val stream = bf.activity.resources.openRawResource(R.raw.simplify_styles)
                                if (stream != null) {
                                    val data = ByteArray(stream.available())
                                    while (stream.read(data) != -1);
                                    stream.close()
                                    val script = String(data)
                                    val mode = if (AppSettings.getBoolean(AppSettings.darknessModeKey, true)) "dark" else "light"
                                    // The string dark or light, chosen by the darkness setting, is
                                    // placed right after ImagePathScripts.bodyTag, followed by the
                                    // stylesheet script. The returned value is ignored.
                                    wv.evaluateJavascript(ImagePathScripts.bodyTag + "$mode';$script; })();", ValueCallback<String> { })
                                }
                            } catch (e: Exception) {
                                // nop
                            }
                        }
                    } },
                    ActionType.IN_PAGE_SEARCH to { browserFragment?.openSearch() },
                    ActionType.EXTRACT_IMAGE to { browserFragment?.let { bf ->
                        val wv = bf.currentWebView
                        if (wv != null) {
                            // The callback ignores the result, so any effect comes from the script
                            // itself.
                            wv.evaluateJavascript(ImagePathScripts.imagePathsScript, ValueCallback<String> { })
                        }
                    } },
                    ActionType.RELOAD to { browserFragment?.reload() },
                    ActionType.CURRENT_URL to { browserFragment?.showShareSheet() }
            )
        }
    }

    /**
     * Removes whatever fragment sits in the given container and reports whether there was one.
     */
    private fun removeFragment(@IdRes id: Int): Boolean {
        val fm = supportFragmentManager
        if (fm != null) {
            val targetFragment = fm.findFragmentById(id)
            if (targetFragment != null) {
                fm.beginTransaction().remove(targetFragment).commit()
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (fm != null) {
            // With short-circuit `||`, only the first occupied container is removed per press. The
            // checks run from the top containers 3, 2 and 1 down to history, search and bookmarks.
            if (removeFragment(R.id.fragmentContainer3) ||
                    removeFragment(R.id.fragmentContainer2) ||
                    removeFragment(R.id.fragmentContainer1) ||
                    removeFragment(R.id.fragmentHistoryContainer) ||
                    removeFragment(R.id.fragmentSearchContainer) ||
                    removeFragment(R.id.fragmentBookmarkContainer)) {
                return
            } else {
                val fragment = fm.findFragmentById(R.id.fragmentContainer) as? BrowserFragment
                if (fragment != null) {
                    // An open in-page search is closed before any history navigation happens.
                    if (BrowserFragment.isSearchVisible) {
                        fragment.hideSearch()
                        return
                    } else {
                        val wv = fragment.currentWebView
                        if (wv != null && wv.canGoBack()) {
                            wv.goBack()
                            return
                        }
                    }
                }
            }
        }
        // Runs the pending delayed task's returned handle, if any, before the exit state is
        // checked.
        exitCallback?.invoke()
        // A second back press within the timeout closes the activity
        if (!exitPending) {
            browserFragment?.animateChromeVisibility()
            showToast(R.string.close_with_one_more_back)
            exitPending = true
            // Opens an 8000 ms window. A press at 0 s arms it, a press at 5 s exits, and with no
            // second press the flag resets at 8 s, so a press at 9 s arms it again.
            exitCallback = postDelayedCancellable(8000) { exitPending = false }
        } else {
            exitPending = false
            super.onBackPressed()
        }
    }

    /**
     * Converts the float touch point to whole pixels. The ripple lasts 600 ms, grows from scale 1
     * to 4.5 and fades from alpha 0.8 to 0.
     */
    override fun showRippleAt(position: PointF) {
        playRipple(Point(position.x.toInt(), position.y.toInt()),
                600, 1f, 4.5f, 0.8f, 0f)
    }

    /**
     * Adds a temporary circle centred on a screen position to fragmentContainer3 and animates its
     * scale and, optionally, its alpha. The view is removed when the animation stops.
     */
    fun playRipple(
            position: Point,
            duration: Long,
            fromScale: Float,
            toScale: Float,
            fromTransparency: Float,
            toTransparency: Float,
            diameter: Int = dipToPx(60),
            icon: Int = -1,
            rotation: Float = 0f
    ) {
        val ripple = CircleButtonView(this)
        val layout = findViewById<View>(R.id.fragmentContainer3) as RelativeLayout
        // Keeps a hardware layer during the animation. The cleanup listener resets it to none.
        layout.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        layout.addView(ripple)
        ripple.diameter = diameter
        val lp = RelativeLayout.LayoutParams(ripple.diameter, ripple.diameter)
        val location = intArrayOf(0, 0)
        // Turns screen coordinates into margins inside the layout. With the layout at (0, 48),
        // position (200, 300) and diameter 60, the result is leftMargin 170 and topMargin 222.
        layout.getLocationOnScreen(location)
        val ox = location[0]
        val oy = location[1]
        lp.topMargin = position.y - oy - ripple.diameter / 2
        lp.leftMargin = position.x - ox - ripple.diameter / 2
        ripple.layoutParams = lp
        ripple.rotation = rotation
        // icon is a string resource id; the default -1 means no icon text is shown.
        if (icon >= 0) {
            ripple.text = this.getString(icon)
            ripple.textView.typeface = IconFont.FONTAWESOME.loadTypeface(this)
        }
        // Keeps the ripple from reacting to touches.
        ripple.gestureEnabled = false
        val growAnX = ObjectAnimator.ofFloat(ripple, "scaleX", fromScale, toScale).setDuration(duration)
        val growAnY = ObjectAnimator.ofFloat(ripple, "scaleY", fromScale, toScale).setDuration(duration)
        val growAnimatorSet = AnimatorSet()
        val animBuilder = growAnimatorSet.play(growAnX).with(growAnY)
        ripple.alpha = fromTransparency
        // The alpha animator is added only when the values differ; otherwise alpha stays at
        // fromTransparency.
        if (fromTransparency != toTransparency) {
            val fadeAn = ObjectAnimator.ofFloat(ripple, "alpha", fromTransparency, toTransparency).setDuration(duration)
            animBuilder.with(fadeAn)
        }
        growAnimatorSet.addListener(RippleCleanupListener(layout, ripple))
        growAnimatorSet.start()
    }

    // Removes the ripple view once its animation ends or is cancelled
    private class RippleCleanupListener(
            private val layout: RelativeLayout,
            private val ripple: CircleButtonView
    ) : Animator.AnimatorListener by DefaultAnimatorListener {
        /**
         * The remaining callbacks come from DefaultAnimatorListener through delegation. End and
         * cancel both restore the layer type and detach the ripple.
         */
        override fun onAnimationEnd(animation: Animator?) {
            layout.setLayerType(View.LAYER_TYPE_NONE, null)
            layout.removeView(ripple)
        }

        override fun onAnimationCancel(animation: Animator?) {
            layout.setLayerType(View.LAYER_TYPE_NONE, null)
            layout.removeView(ripple)
        }
    }

    /**
     * The URL comes from the intent's data or, failing that, from a search query built with the
     * chosen search engine. Anything that is not a valid URL is ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        var url = intent?.data?.toString()
        if (url == null) {
            intent?.getStringExtra(SearchManager.QUERY)?.let {
                url = SearchEngine.findByOffset(AppSettings.getSearchEngine()).buildSearchUrl(it)
            }
        }
        if (url != null && URLUtil.isValidUrl(url)) {
            val fragment = browserFragment
            if (BrowserFragment.isSearchVisible && fragment != null) {
                fragment.hideSearch()
            }
            // Every dialog fragment is dismissed so the new page is not hidden behind it.
            supportFragmentManager.fragments.forEach {
                if (it is DialogFragment) {
                    it.dismiss()
                }
            }
            // Removes only the first occupied container among history, search and bookmarks.
            if (!removeFragment(R.id.fragmentHistoryContainer) && !removeFragment(R.id.fragmentSearchContainer)) {
                removeFragment(R.id.fragmentBookmarkContainer)
            }
            // `!!` is needed because url is a var changed inside a lambda, which prevents a smart
            // cast.
            sendOpenUrlIntent(url!!, OpenMode.OPEN_IN_NEW_TAB)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes go to the superclass, which passes them on to the fragments.
        when (requestCode) {
            requestCodeSettings -> {
                val cbFragment = CircleButtonsFragment.findFragment(this)
                // Refreshes the circle buttons so changes made in settings take effect.
                cbFragment?.refreshActions()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
