/*
 * Hosts one web view per open tab, stacked in webListWrapper, and routes app events to them.
 * TabStore and TabFragment keep the tab list, while this fragment keeps only the views:
 * createWebView builds a tab's view, setCurrentTab brings its wrapper to the front, and removeTab
 * drops it. Local broadcasts for opening URLs, darkness, settings and clearing data arrive through
 * receiver, which is registered in onCreate and unregistered in onDestroy. Dialog answers come
 * back through onActivityResult and permission answers through onRequestPermissionsResult, each
 * matched by request code, with the pending handler held in a field until then. Each web view's
 * BrowserClient and ChromeClient drive the progress bar, previews, favicons, HTTP auth and
 * full-screen video.
 */
package co.bribetix.android.ohajiki.browser

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SearchView
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.ItemListDialogFragment
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.activity.GalleryActivity
import co.bribetix.android.ohajiki.bookmark.BookmarkFragment
import co.bribetix.android.ohajiki.circle.CircleButtonsFragment
import co.bribetix.android.ohajiki.darknessChangedAction
import co.bribetix.android.ohajiki.downloadFile
import co.bribetix.android.ohajiki.edittab.EditTabDialog
import co.bribetix.android.ohajiki.fadeIn
import co.bribetix.android.ohajiki.getActionClearAllWebData
import co.bribetix.android.ohajiki.getActionSettingsChanged
import co.bribetix.android.ohajiki.getStatusBarHeight
import co.bribetix.android.ohajiki.hasFineLocationPermission
import co.bribetix.android.ohajiki.hasWriteStoragePermission
import co.bribetix.android.ohajiki.hide
import co.bribetix.android.ohajiki.navigation.BlockMode
import co.bribetix.android.ohajiki.navigation.BlockPolicy
import co.bribetix.android.ohajiki.navigation.ImagePathScripts
import co.bribetix.android.ohajiki.navigation.LinkHandler
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.postDelayedCancellable
import co.bribetix.android.ohajiki.replaceFragment
import co.bribetix.android.ohajiki.shareBitmap
import co.bribetix.android.ohajiki.show
import co.bribetix.android.ohajiki.tab.Tab
import co.bribetix.android.ohajiki.tab.TabFragment
import co.bribetix.android.ohajiki.tab.TabStore
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.util.Date

/**
 * The browser screen: one BrowserWebView per open tab, each in its own RelativeLayout inside
 * webListWrapper. The last child of webListWrapper is the current tab.
 */
class BrowserFragment : Fragment() {

  /**
   * BrowserWebView finds this fragment through findFragment on this companion.
   */
  companion object : TaggedFragment<BrowserFragment> {
    override val tag: String = "nTqAhcKZdWwpXJeRvbmYrG7s"

    /** True while the in-page search bar is open. */
    var isSearchVisible = false

    /**
     * The function needs its own JVM name because the property's getter already compiles to
     * isSearchVisible() with the same signature, and the two would clash.
     */
    @JvmName("searchVisible")
    fun isSearchVisible() = isSearchVisible

    /**
     * Each dialog or permission request has its own code so that onActivityResult and
     * onRequestPermissionsResult can tell the answers apart: tab list, URL dialog, auth and menu
     * are dialog results, while camera and storage are permission requests.
     */
    private const val codeTabList = 7101
    private const val codeUrl = 7102
    private const val codeAuth = 7103
    private const val codeMenu = 7104
    private const val codeCamera = 7105
    private const val codeStorage = 7106
  }

  /** MainActivity shows the tap ripple. */
  interface MainCallback {
    fun showRippleAt(position: PointF)
  }

  /**
   * The object the page scripts call as oWebClient. Its methods run on a binder thread.
   */
  class PageScriptBridge(val fragment: BrowserFragment) {
    /**
     * The script that onPageFinished injects through taggedUrlScript calls this with the tab's tag
     * and URL, so the receiver can tell which tab loaded.
     */
    @JavascriptInterface
    fun onPageLoaded(tag: String?, url: String) {
      PostHistoryAction(this, tag, url).invoke()
    }

    @JavascriptInterface
    fun onImagesExtracted(protocol: String, paths: Array<String>?) {
      // The activity is read before posting, so calls that arrive while the fragment is detached
      // are dropped.
      val activity = fragment.activity ?: return
      Handler(Looper.getMainLooper()).post {
        val intent = Intent(activity, GalleryActivity::class.java)
        // A null path array opens the gallery with an empty list.
        intent.putStringArrayListExtra(GalleryActivity.EXTRA_ITEMS_KEY, ArrayList(paths?.toList() ?: listOf()))
        activity.startActivity(intent)
      }
    }
  }

  /**
   * Returning false leaves every event to the view's own touch handling.
   */
  class NoTouchListener: View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
      // noop.
      return false
    }
  }

  /**
   * Only setCurrentTab and removeTab change this; it is null when no tab is shown.
   */
  var currentWebView: BrowserWebView? = null
    private set
  val currentWebViewTag: String?
    get() = currentWebView?.tag

  val tabsFragment: TabFragment?
    get() = TabFragment.findFragment(activity)
  val toolbarFragment: CircleButtonsFragment?
    get() = CircleButtonsFragment.findFragment(activity)

  /**
   * Public code, one below the private request codes 7101 to 7106.
   */
  val requestCodeMain = 7100
  /**
   * openSearch and hideSearch both clear this.
   */
  var pendingSearchQuery: String? = null
  /**
   * Serves as both the file extension and the format passed to shareBitmap. setImageFormat must
   * set it before the image loads.
   */
  private var imageFormat = "png"
  /**
   * Only one request can be pending, so a second download started before the answer replaces the
   * first. onRequestPermissionsResult clears it whether or not the permission was granted.
   */
  private var permissionCallback: (() -> Unit)? = null
  /**
   * Overwritten from Settings, default true, each time applyNightMode runs.
   */
  var nightMode = true
  var faviconView: ImageView? = null
  var thumbnailView: ImageView? = null

  // Touch state shared with TabSwipeListener, which reads and writes it through these methods.
  private var longPressPoint: PointF? = null
  private var blockLongPress = false
  private var touchDownTime = 0L
  private var lastTouchPoint: PointF? = null
  private var touchUpTime = 0L
  private var pullStartY: Float? = null
  private var reloadArmed = false
  private var touchDownX = 0f
  private var touchDownY = 0f
  /** True while the tab bar and the circle buttons are shown. */
  private var barsShown = true

  fun getLongPressPoint() = longPressPoint
  fun setLongPressPoint(point: PointF?) { longPressPoint = point }
  fun isBlockLongPress() = blockLongPress
  fun setBlockLongPress(block: Boolean) { blockLongPress = block }
  fun getTouchDownTime() = touchDownTime
  fun setTouchDownTime(time: Long) { touchDownTime = time }
  fun getLastTouchPoint() = lastTouchPoint
  fun setLastTouchPoint(point: PointF?) { lastTouchPoint = point }
  fun setTouchUpTime(time: Long) { touchUpTime = time }
  /** The raw y where a pull-down to reload started, or null. */
  fun getPullStartY() = pullStartY
  fun setPullStartY(y: Float?) { pullStartY = y }
  /** True once the pull-down has gone far enough to reload. */
  fun isReloadArmed() = reloadArmed
  fun setReloadArmed(armed: Boolean) { reloadArmed = armed }
  fun getTouchDownX() = touchDownX
  fun setTouchDownX(x: Float) { touchDownX = x }
  fun setTouchDownY(y: Float) { touchDownY = y }
  fun isBarsShown() = barsShown
  fun setBarsShown(shown: Boolean) { barsShown = shown }
  /** True while the status bar is shown. */
  var statusBarVisible = false
  /** The tab bar and the buttons stay put when fixed in Settings. */
  val barsFixed: Boolean
    get() = AppSettings.getBoolean(AppSettings.KEY_FIX_TAB_AND_BUTTON, false)

  /**
   * 0 while the fragment has no context.
   */
  val statusBarHeight: Int
    get() = context?.getStatusBarHeight() ?: 0

  /** Shares the image that the image menu loaded. */
  val imageTarget: Target = object : Target {
    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
      activity?.shareBitmap(bitmap, "image${Date().time}.$imageFormat", imageFormat)
    }

    override fun onBitmapFailed(errorDrawable: Drawable?) {}

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
  }

  /**
   * Set by showLongPressMenu and invoked with the chosen item index when the codeMenu result
   * arrives.
   */
  private var menuHandler: ((Int) -> Unit)? = null
  /**
   * Set in onShowCustomView and cleared by onVideoClosed or onHideCustomView.
   */
  private var videoCallback: WebChromeClient.CustomViewCallback? = null
  /**
   * Kept until the codeAuth result arrives. A second auth request replaces it.
   */
  private var authHandler: HttpAuthHandler? = null
  /**
   * Kept only in memory, so the same clipboard text is not offered again while this fragment
   * lives.
   */
  private var lastClipboardUrl: String? = null

  /**
   * Uses view!!, so it throws before onCreateView and after the view is destroyed; allWebViews
   * reads the view with ?. and does not.
   */
  private val webListWrapper: RelativeLayout
    get() = view!!.findViewById(R.id.webListWrapper)
  private val progressBar: ProgressBar
    get() = view!!.findViewById(R.id.progressBar)

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        // A missing "url" extra ignores the broadcast. A missing or unknown "type" code falls back
        // to OPEN_IN_NEW_TAB; for example, with no "type" the default code is
        // OPEN_IN_NEW_TAB.code, and find returns that mode.
        WebViewHelper.openUrlAction -> openUrl(intent.getStringExtra("url") ?: return,
            OpenMode.values().find { it.code == intent.getIntExtra("type", OpenMode.OPEN_IN_NEW_TAB.code) } ?: OpenMode.OPEN_IN_NEW_TAB)
        darknessChangedAction -> {
          applyNightMode()
          tabsFragment?.applyDarkness()
        }
        getActionSettingsChanged() -> allWebViews().forEach { applySettings(it) }
        // Each view loses its cache, history and form data first, then cookies and web storage are
        // cleared for every page.
        getActionClearAllWebData() -> {
          allWebViews().forEach {
            it.clearCache(true)
            it.clearHistory()
            it.clearFormData()
          }
          CookieManager.getInstance().removeAllCookies(null)
          WebStorage.getInstance().deleteAllData()
        }
      }
    }
  }

  /**
   * The receiver lives from onCreate to onDestroy, longer than the view, so it also hears
   * broadcasts while the view is absent; allWebViews returns an empty list then.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val filter = IntentFilter(WebViewHelper.openUrlAction).apply {
      addAction(darknessChangedAction)
      addAction(getActionSettingsChanged())
      addAction(getActionClearAllWebData())
    }
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
  }

  override fun onDestroy() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    super.onDestroy()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_browser, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val bar = view.findViewById<RelativeLayout>(R.id.searchBar)
    val searchView = view.findViewById<SearchView>(R.id.pageSearchView)
    // One SearchHandler and one TargetNotFoundHandler are shared by the query listener and both
    // buttons, which differ in listener class and in the 0 or 1 they pass.
    val searchHandler = SearchHandler(this, searchView)
    val notFoundHandler = TargetNotFoundHandler(this)
    searchView.setOnQueryTextListener(SearchQueryListener(this, searchHandler, notFoundHandler))
    searchView.onFocusChangeListener = NoOpFocusListener
    view.findViewById<Button>(R.id.buttonSearchPrev).setOnClickListener(ScriptClickListener(this, bar, 0, searchHandler, notFoundHandler))
    view.findViewById<Button>(R.id.buttonSearchNext).setOnClickListener(NavigationClickListener(this, bar, 1, searchHandler, notFoundHandler))
    // Sets the background colour before any tab is drawn.
    applyNightMode()
  }

  override fun onDestroyView() {
    // Destroyed web views stop loading and call back no client that reads this view.
    allWebViews().forEach { it.destroy() }
    super.onDestroyView()
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so a URL copied in another app is offered on return.
    offerClipboardUrl()
  }

  // --- tabs ---

  fun findTabByTag(tag: String?): BrowserWebView? = allWebViews().find { it.tag == tag }

  /**
   * Stamps the leaving time on the old tab first. Every wrapper's z is reset to 0 so that a
   * wrapper raised earlier cannot draw above the one brought to front, which then becomes the last
   * child, as the class comment requires. A null argument only clears the current tab.
   */
  fun setCurrentTab(webView: BrowserWebView?) {
    currentWebView?.dateLastLeft = Date()
    currentWebView = webView
    if (webView != null) {
      for (i in 0 until webListWrapper.childCount) webListWrapper.getChildAt(i).z = 0f
      webView.wrapper.bringToFront()
      webView.dateLastOpened = Date()
    }
  }

  /**
   * Uses the live view when one exists; otherwise it rebuilds the view from TabStore and loads the
   * stored URL. An unknown tag does nothing.
   */
  fun selectTab(tag: String) {
    val webView = findTabByTag(tag) ?: TabStore.getInstance().findByTag(tag)?.let { tab ->
      createWebView(tab.tag).also { it.loadUrl(tab.url) }
    } ?: return
    setCurrentTab(webView)
  }

  /** Removes the tab's web view; the callers delete the Tab itself. */
  fun removeTab(tag: String) {
    // For example, with wrappers [a, b, c] and c current, removing c leaves [a, b], and b becomes
    // current.
    val webView = findTabByTag(tag) ?: return
    webListWrapper.removeView(webView.wrapper)
    webView.destroy()
    if (webView == currentWebView) {
      currentWebView = null
      // The web view left in front becomes the current tab, as CLOSE does.
      setCurrentTab(allWebViews().lastOrNull())
    }
  }

  fun reload() {
    currentWebView?.reload()
  }

  /**
   * A bookmarklet is loaded into the current tab like any URL. With no current tab, both
   * in-current-tab modes open a new tab at the end, since items.size is the end position.
   */
  private fun openUrl(url: String, mode: OpenMode) {
    val current = currentWebView
    when (mode) {
      OpenMode.OPEN_IN_CURRENT_TAB, OpenMode.BOOKMARKLET ->
        if (current != null) current.loadUrl(url) else openInNewTab(url, TabStore.getInstance().items.size, false)
      OpenMode.OPEN_IN_NEW_TAB -> openInNewTab(url, TabStore.getInstance().items.size, false)
      OpenMode.OPEN_IN_NEW_TAB_AT_NEXT -> openInNewTab(url, nextPosition(), false)
      OpenMode.OPEN_IN_NEW_TAB_WITH_KEEP_CURRENT_AT_NEXT -> openInNewTab(url, nextPosition(), true)
      OpenMode.OPEN_IN_NEW_TAB_WITH_KEEP_CURRENT_AT_END -> openInNewTab(url, TabStore.getInstance().items.size, true)
    }
  }

  /**
   * indexOfFirst gives -1 when the current tag is not in the store or there is no current tab, so
   * the position is 0. For example, with tags [a, b, c] and b current, it returns 2.
   */
  private fun nextPosition(): Int {
    val items = TabStore.getInstance().items
    return items.indexOfFirst { it.tag == currentWebViewTag } + 1
  }

  /**
   * When the tab bar is attached, the tab goes in through its adapter so the bar updates at that
   * position; otherwise addItem adds it to the store without a position.
   */
  private fun openInNewTab(url: String, position: Int, keepCurrent: Boolean) {
    val tab = Tab(url = url)
    val tabs = tabsFragment
    if (tabs != null && tabs.isAdded) {
      tabs.adapter.insertTab(tab, position)
    } else {
      TabStore.getInstance().addItem(tab)
    }
    val webView = createWebView(tab.tag)
    webView.loadUrl(url)
    // With keepCurrent and an existing current tab, the new tab loads in the background.
    if (!keepCurrent || currentWebView == null) {
      setCurrentTab(webView)
      tabs?.scrollToTab(tab.tag)
    } else {
      // A background tab sits below the current one.
      webListWrapper.removeView(webView.wrapper)
      // createWebView added the wrapper last, which is in front; moving it to index 0 puts it at
      // the bottom of the stack, so the current tab stays the last child.
      webListWrapper.addView(webView.wrapper, 0)
    }
  }

  /**
   * Each child wrapper holds one BrowserWebView at index 0; children without one are skipped. The
   * list follows stacking order, so its last item is the front tab.
   */
  private fun allWebViews(): List<BrowserWebView> {
    val list = view?.findViewById<RelativeLayout>(R.id.webListWrapper) ?: return listOf()
    return (0 until list.childCount).mapNotNull { (list.getChildAt(it) as? RelativeLayout)?.getChildAt(0) as? BrowserWebView }
  }

  /**
   * The new wrapper is added last, so it is in front until setCurrentTab or openInNewTab moves it.
   */
  private fun createWebView(tag: String): BrowserWebView {
    val webView = BrowserWebView(activity!!)
    webView.tag = tag
    val wrapper = RelativeLayout(context)
    wrapper.addView(webView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    webListWrapper.addView(wrapper, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // The oWebClient bridge and the injected page scripts both need JavaScript.
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.settings.setGeolocationEnabled(true)
    applySettings(webView)
    webView.addJavascriptInterface(PageScriptBridge(this), "oWebClient")
    webView.webViewClient = BrowserClient()
    webView.webChromeClient = ChromeClient()
    webView.setOnTouchListener(TabSwipeListener(this, wrapper, webView))
    webView.setOnLongClickListener { showLongPressMenu(webView) }
    // With the storage permission the download starts at once; otherwise it is stored as
    // permissionCallback and runs only if the permission request is granted.
    webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
      val download = {
        activity?.downloadFile(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, userAgent)
        Unit
      }
      if (context?.hasWriteStoragePermission == true) {
        download()
      } else {
        permissionCallback = download
        requestDownloadPermission()
      }
    }
    return webView
  }

  /** The user agent and the image block follow Settings. */
  private fun applySettings(webView: BrowserWebView) {
    webView.settings.userAgentString =
        if (AppSettings.getBoolean(AppSettings.KEY_USER_AGENT_ENABLED, false)) AppSettings.getUserAgent() else null
    webView.settings.blockNetworkImage = AppSettings.getBlockPolicy() == BlockPolicy.BLOCK.code
  }

  /**
   * Takes one preview per page load, because onPageStarted resets oncePreview, and skips views not
   * yet laid out. For example, a 1080×1920 view gives a 270×480 bitmap, and the 0.25 scale draws
   * the whole view into it.
   */
  fun updatePreview(webView: BrowserWebView) {
    if (webView.oncePreview || webView.width <= 0 || webView.height <= 0) return
    webView.oncePreview = true
    val bitmap = Bitmap.createBitmap(webView.width / 4, webView.height / 4, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
      scale(0.25f, 0.25f)
      webView.draw(this)
    }
    tabsFragment?.updateTab(webView.tag, webView.title, webView.url, bitmap)
  }

  /**
   * Without a view, only the field is updated.
   */
  private fun applyNightMode() {
    nightMode = AppSettings.getBoolean(AppSettings.darknessModeKey, true)
    view?.setBackgroundColor(ContextCompat.getColor(context, if (nightMode) R.color.black else R.color.white))
  }

  // --- screens and dialogs MainActivity opens ---

  fun openBookmarks() {
    activity?.replaceFragment(BookmarkFragment(), R.id.fragmentBookmarkContainer)
  }

  /**
   * BookmarkFragment reads this static flag, so it must be set before the fragment opens.
   */
  fun showBookmarks(addCurrentPage: Boolean) {
    BookmarkFragment.addCurrentPage = addCurrentPage
    openBookmarks()
  }

  fun showTabList() {
    EditTabDialog().also {
      // The target fragment and code route the dialog's result back to onActivityResult.
      it.setTargetFragment(this, codeTabList)
      it.show(fragmentManager, EditTabDialog::class.java.name)
    }
  }

  fun showShareSheet() {
    // Does nothing when no tab is shown or the tab has no URL.
    val url = currentWebView?.url ?: return
    UrlDialogFragment(url).also {
      it.setTargetFragment(this, codeUrl)
      it.show(fragmentManager, UrlDialogFragment::class.java.name)
    }
  }

  fun requestCameraPermission() {
    // If the permission is already granted, the scanner opens at once; otherwise it opens from
    // onRequestPermissionsResult after a grant.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      showQrScanner()
    } else {
      requestPermissions(arrayOf(Manifest.permission.CAMERA), codeCamera)
    }
  }

  private fun showQrScanner() {
    fragmentManager?.beginTransaction()?.replace(R.id.fragmentContainer2, QrScannerFragment(), QrScannerFragment.tag)?.commit()
  }

  /** The extension of the image the image menu shares. */
  fun setImageFormat(format: String) {
    imageFormat = format
  }

  /** Runs once the storage permission is granted. */
  fun setPermissionCallback(callback: () -> Unit) {
    permissionCallback = callback
  }

  fun requestDownloadPermission() {
    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), codeStorage)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // Only the first result is checked. An empty array, as when the request is cancelled, counts
    // as denied.
    val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    when (requestCode) {
      codeCamera -> if (granted) showQrScanner()
      codeStorage -> {
        // The callback is cleared either way, so a denied download never runs later.
        if (granted) permissionCallback?.invoke()
        permissionCallback = null
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      // The result code is ignored here. The tab bar is refreshed even when no tab was picked.
      codeTabList -> {
        data?.getStringExtra(EditTabDialog.getResultKey())?.let {
          selectTab(it)
          tabsFragment?.touchTab(it)
        }
        // The list may have deleted or moved tabs: the bar shows the store's tabs again.
        tabsFragment?.adapter?.notifyDataSetChanged()
      }
      codeUrl -> if (resultCode == Activity.RESULT_OK) {
        data?.getStringExtra(UrlDialogFragment.resultMessageKey)?.let { currentWebView?.loadUrl(it) }
      }
      codeAuth -> if (resultCode == Activity.RESULT_OK && data != null) {
        // The handler is used once and dropped.
        authHandler?.proceed(data.getStringExtra(InputAuthDialog.getKeyName()), data.getStringExtra(InputAuthDialog.getKeyPass()))
        authHandler = null
      }
      codeMenu -> if (resultCode == Activity.RESULT_OK && data != null) {
        // A missing index reaches the handler as -1.
        menuHandler?.invoke(data.getIntExtra(ItemListDialogFragment.resultKey, -1))
      }
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  /** The page leaves full screen when the video screen is closed from here (Back). */
  fun onVideoClosed() {
    // Clearing the callback stops a second call from onHideCustomView.
    videoCallback?.onCustomViewHidden()
    videoCallback = null
  }

  // --- in-page search ---

  fun openSearch() {
    val bar = view?.findViewById<RelativeLayout>(R.id.searchBar) ?: return
    // Clearing pendingSearchQuery here and in hideSearch keeps a query from an earlier search out
    // of the new one.
    bar.show()
    isSearchVisible = true
    pendingSearchQuery = null
    bar.findViewById<SearchView>(R.id.pageSearchView).requestFocus()
  }

  fun hideSearch() {
    val bar = view?.findViewById<RelativeLayout>(R.id.searchBar) ?: return
    bar.hide()
    isSearchVisible = false
    pendingSearchQuery = null
    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(bar.windowToken, 0)
  }

  /** Shows the tab bar and the circle buttons when a fling has hidden them. */
  fun animateChromeVisibility() {
    // Does nothing while the bars are shown, so repeated calls do not restart the fade.
    if (barsShown) return
    tabsFragment?.view?.let {
      it.show()
      it.fadeIn()
    }
    toolbarFragment?.view?.let {
      it.show()
      it.fadeIn()
    }
    barsShown = true
  }

  // --- long-press menus ---

  private fun showLongPressMenu(webView: BrowserWebView): Boolean {
    // Returning true consumes the long click, and false lets the WebView handle it. While
    // TabSwipeListener blocks long presses, the click is consumed and no menu is shown.
    if (isBlockLongPress()) return true
    val result = webView.hitTestResult
    // A hit with no URL or image source leaves the long press to the WebView.
    val url = result.extra ?: return false
    val (items, handler) = when (result.type) {
      WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
        if (!AppSettings.getBoolean(AppSettings.KEY_LONGPRESS_LINK_MENU, false)) {
          // Without the menu the link opens in a background tab (BrowserWebView.UrlMessageCallback).
          webView.requestFocusNodeHref(webView.messageHandler.obtainMessage())
          return true
        }
        R.array.link_menu to LinkMenuHandler(this, webView, url)
      }
      WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ->
        R.array.image_menu to ImageLongPressHandler(this, url, webView)
      else -> return false
    }
    // The handler is stored because the chosen item arrives later, in onActivityResult under
    // codeMenu.
    menuHandler = handler
    // The dialog reads its title and items from static fields, so they must be set before it is
    // shown.
    ItemListDialogFragment.title = url
    ItemListDialogFragment.items = resources.getStringArray(items).toList()
    ItemListDialogFragment().also {
      it.setTargetFragment(this, codeMenu)
      it.show(fragmentManager, ItemListDialogFragment::class.java.name)
    }
    return true
  }

  /** Offers a URL found in the clipboard, once per URL, when Settings allows it. */
  private fun offerClipboardUrl() {
    // Only the clip's first item is read. Only http and https text is offered, and text equal to
    // the last offer is skipped.
    if (!AppSettings.getBoolean(AppSettings.KEY_OPEN_URL_IN_CLIPBOARD, true)) return
    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() ?: return
    if (!URLUtil.isNetworkUrl(text) || text == lastClipboardUrl) return
    lastClipboardUrl = text
    AlertDialog.Builder(context)
        .setTitle(R.string.settings_title_open_url_in_clipboard)
        .setMessage(text)
        .setPositiveButton(R.string.c_ok, DialogHelper.Companion.OpenInNewTabListener(text, kotlin.jvm.internal.Ref.ObjectRef<String>(), text, context))
        .setNegativeButton(R.string.c_cancel, DialogHelper.Companion.NoOpClickListener)
        .show()
  }

  // --- the web views' clients ---

  private inner class BrowserClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val url = request.url.toString()
      // The web view loads http and https itself; other links go to LinkHandler.
      if (URLUtil.isNetworkUrl(url)) return false
      // Both a detached fragment and a null answer from LinkHandler give false, so the WebView
      // tries the URL itself.
      return LinkHandler.handleUrl(activity ?: return false, request.url) ?: false
    }

    /**
     * The WebView calls this off the main thread. A null response lets the request load normally,
     * as it does for URLs without a host and whenever blocking is off.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
      val host = request.url.host ?: return null
      return if (AppSettings.getBlockMode() == BlockMode.BLOCK.code) LinkHandler.resolveAdHost(host) else null
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
      val webView = view as BrowserWebView
      // Cancels the fade that the previous onPageFinished scheduled, so the bar is not faded
      // during the new load.
      webView.timerHideProgressbarDelay?.invoke()
      // Resetting both flags lets the new page send one favicon and one preview to the tab bar.
      webView.onceFavicon = false
      webView.oncePreview = false
      if (webView == currentWebView) ProgressBarAnimation(progressBar).invoke()
    }

    override fun onPageFinished(view: WebView, url: String) {
      val webView = view as BrowserWebView
      val bar = progressBar
      // The bar fades 100 ms after the load ends; the returned cancel function is kept so the next
      // onPageStarted can stop it.
      webView.timerHideProgressbarDelay = postDelayedCancellable(100) { ProgressFadeAction(bar).invoke() }
      // The host is empty when the URL has none.
      webView.lastHost = Uri.parse(url).host ?: ""
      webView.runPageScript()
      // The page script reports the visit back through oWebClient.
      webView.evaluateJavascript(ImagePathScripts.taggedUrlScript(webView.tag, url), BrowserWebView.NoOpValueCallback)
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
      // The handler waits for the InputAuthDialog result in onActivityResult.
      authHandler = handler
      InputAuthDialog().also {
        it.setTargetFragment(this@BrowserFragment, codeAuth)
        it.show(fragmentManager, InputAuthDialog::class.java.name)
      }
    }
  }

  private inner class ChromeClient : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
      // Background tabs do not move the progress bar.
      if (view == currentWebView) ProgressAnimateAction(progressBar).invoke(newProgress)
    }

    override fun onReceivedIcon(view: WebView, icon: Bitmap) {
      val webView = view as BrowserWebView
      // Only the first icon of each load goes to the tab bar.
      if (!webView.onceFavicon) {
        webView.onceFavicon = true
        tabsFragment?.updateTab(webView.tag, webView.title, webView.url, icon)
      }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
      val fragment = VideoFragment()
      fragment.videoView = view
      // The callback is kept so that onVideoClosed can tell the page that full screen ended.
      videoCallback = callback
      fragmentManager?.beginTransaction()?.replace(R.id.fragmentContainer1, fragment, VideoFragment.tag)?.commit()
    }

    override fun onHideCustomView() {
      // The page itself ended full screen here, so the callback is dropped rather than called, and
      // the VideoFragment is removed if it exists.
      videoCallback = null
      fragmentManager?.findFragmentByTag(VideoFragment.tag)?.let {
        fragmentManager?.beginTransaction()?.remove(it)?.commit()
      }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
      // Location is allowed only when Settings turns it on and the app holds fine location.
      // Passing false for retain makes the WebView ask again on the next request.
      val allowed = AppSettings.getBoolean(AppSettings.KEY_LOCATION_PERMISSION, false) &&
          context?.hasFineLocationPermission() == true
      callback.invoke(origin, allowed, false)
    }
  }
}
