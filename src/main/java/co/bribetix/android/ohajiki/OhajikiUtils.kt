/*
 * Holds the app's shared helpers: view animation and visibility, dp-to-pixel conversion, toasts
 * and dialogs, clipboard, bitmap files in private storage, permission and network checks, and
 * intents that share images, open settings or folders, or queue downloads. Alongside them sit the
 * preference keys, gesture names and broadcast action strings that other code reads. Most helpers
 * are extensions that take everything from their receiver and arguments. The only mutable state
 * touched here is installId and ToastHolder.toast. The file helpers build their URIs through
 * FileProvider with fileProviderAuthority, so the provider with that authority must cover the
 * cache images folder and the public Pictures folder.
 */
package co.bribetix.android.ohajiki

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Typeface
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.Locale
import java.util.UUID

val cachedValueA = ""
val cachedValueB = ""
val cachedValueC = ""
val cachedValueD = ""
val errorSentinel = -2
var installId: String = ""
val requestCodeSettings = 683
val fileProviderAuthority: String = decodeBase64Utf8("Y28uYnJpYmV0aXguYW5kcm9pZC5vaGFqaWtpLmZpbGVz")
val keyName = "name"
val keyValue = "value"
/**
 * These are preference keys. CircleButtonsFragment also uses circleButtonPref and
 * circleButtonMenuPref as analytics event names, with keyName as the parameter key.
 */
val circleButtonPref = "oh_circle_button"
val circleButtonMenuPref = "oh_circle_button_menu"
val deleteAllPref = "oh_delete_all"
val defaultSearchEnginePref = "oh_default_search_engine"
val buttonPositionPref = "oh_button_position"
private const val editLinkItemKey = "oh_edit_link_item"
val openPref = "oh_open"
val switchPref = "oh_switch"
val gesturePref = "oh_gesture"
private const val permissionKey = "oh_permission"
val licensePref = "license"
val resetPref = "reset"
val searchHistoryPref = "search_history"
val pageHistoryPref = "page_history"
val webDataPref = "web_data"
val pullDownWebPageGesture = "pull_down_web_page"
val swipeDownTabGesture = "swipe_down_tab"
val longPressTabGesture = "longpress_tab"
val tapTopUrlBarGesture = "tap_top_url_bar"
/**
 * These are broadcast action strings. Senders and receivers match on the exact value, so changing
 * one stops delivery between them.
 */
val darknessChangedAction = "co.bribetix.android.ohajiki.DARKNESS_CHANGED"
fun getActionSettingsChanged() = "co.bribetix.android.ohajiki.SETTINGS_CHANGED"
fun getActionClearAllWebData() = "co.bribetix.android.ohajiki.CLEAR_ALL_WEB_DATA"
private const val openValue = "open"
private const val onValue = "on"
private const val offValue = "off"
private const val cameraValue = "camera"
private const val grantedValue = "granted"
private const val deniedValue = "denied"
private const val grantedOneValue = "granted1"
private const val deniedOneValue = "denied1"

/**
 * Builds a background-color animation but does not start it, so the caller must call start(). It
 * returns null when both colors are null.
 */
fun View.animateBackgroundColor(startValue: Int?, endValue: Int?): ObjectAnimator? {
    if (startValue == null && endValue == null) {
        return null
    }
    // Exactly one of the two values is non-null here, and it becomes the animator's only value.
    val colorAnimation = if ((startValue != null && endValue == null) || (startValue == null && endValue != null)) {
        ObjectAnimator.ofInt(this, "backgroundColor", startValue ?: endValue ?: 0)
    } else {
        ObjectAnimator.ofInt(this, "backgroundColor", startValue!!, endValue!!)
    }

    colorAnimation.setDuration(200L)
    // ArgbEvaluator blends each color channel separately, so animating from red to blue passes
    // through purple instead of through arbitrary integer values.
    colorAnimation.setEvaluator(ArgbEvaluator())
    return colorAnimation
}

/**
 * Animates a float from startValue to endValue over 300 ms and hands each frame's value, with the
 * receiver view, to handler. WidthOffsetAnimation has this handler shape.
 */
fun View.animateFloatValue(startValue: Float, endValue: Float, handler: (View, Float) -> Unit, onEnd: (() -> Unit)?) {
    val valueAnimator = ValueAnimator.ofFloat(startValue, endValue).apply {
        addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            handler(this@animateFloatValue, value)
            // onEnd is called from the update listener, not from an end listener. It runs only on
            // a frame whose value equals endValue.
            if (value == endValue) {
                if (onEnd != null) onEnd()
            }
        }
        duration = 300L
    }
    valueAnimator.start()
}

/**
 * Converts with the system display metrics, not a context's, and truncates the result: 3 dp at
 * density 1.5 gives 4.5, which becomes 4 px.
 */
fun Int.dipToPx(): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()

/**
 * Renamed on the JVM because Int.dipToPx() already compiles to a static dipToPx(int) in this
 * file's class, and the two signatures would clash.
 */
@JvmName("dipToPxOf")
fun dipToPx(dp: Int): Int = dp.dipToPx()

/**
 * Unlike the Int variant, this keeps the fraction: 3f dp at density 1.5 gives 4.5f.
 */
fun Float.dipToPx(): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)

fun View.isVisible(): Boolean = this.visibility == View.VISIBLE

fun View.hide() {
    this.visibility = View.GONE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * Creates a new Typeface from the asset on every call, and icon has to be a glyph of that font to
 * show as intended.
 */
fun TextView.setFontAwesomeIcon(icon: String) {
    text = icon
    typeface = Typeface.createFromAsset(context.assets, "fontawesome.ttf")
}

fun TextView.setMaterialIcon(icon: String) {
    text = icon
    typeface = Typeface.createFromAsset(context.assets, "Material-Design-Iconic-Font.ttf")
}

/**
 * Measures the text with the screen width as an upper bound and unlimited height, so a long line
 * reports at most the screen width. This call replaces the view's measured size until its next
 * layout pass.
 */
fun TextView.measureWidthForScreen(): Int {
    val display = (this.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    val size = Point()
    display.getSize(size)
    this.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    return this.measuredWidth
}

/**
 * Removes this fragment through its host activity; the commit's id, or null without an activity.
 */
fun Fragment.removeSelf(): Int? = this.activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()

val Context.hasWriteStoragePermission: Boolean
    get() = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

fun Context.showToast(resId: Int) = this.showToast(this.getString(resId))

/**
 * Stores the toast in ToastHolder.toast, replacing the previous reference. The toast is built on
 * the application context rather than on this context.
 */
fun Context.showToast(msg: String) {
    ToastHolder.toast = Toast.makeText(this.applicationContext, msg, Toast.LENGTH_SHORT)
    ToastHolder.toast?.show()
}

/**
 * Works like showToast, but uses the fixed start-downloading text and the long duration.
 */
fun Context.showStartDownloadToast() {
    val text = this.getString(R.string.start_downloading)
    ToastHolder.toast = Toast.makeText(this.applicationContext, text, Toast.LENGTH_LONG)
    ToastHolder.toast?.show()
}

/**
 * Reports the default display's size in pixels; Display.getSize can leave out the system decor
 * such as the navigation bar.
 */
fun Context.getScreenSize(): Point {
    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    return Point().apply { display.getSize(this) }
}

/**
 * getDir resolves the private directory called name, which Android stores with an app_ prefix. A
 * missing file is skipped, and the result of delete is not checked.
 */
fun Context.deleteInternalFile(name: String, fileName: String) {
    val wrapper = ContextWrapper(this.applicationContext)
    val directory = wrapper.getDir(name, Context.MODE_PRIVATE)
    if (directory.exists()) {
        val path = File(directory, fileName)
        if (path.exists()) {
            path.delete()
        }
    }
}

/**
 * Returns the decoded bitmap. It returns null when the file is missing, cannot be opened, or
 * cannot be decoded.
 */
fun Context.loadBitmapFromInternal(name: String, fileName: String): Bitmap? {
    val wrapper = ContextWrapper(this.applicationContext)
    val bitmap: Bitmap? = null
    val directory = wrapper.getDir(name, Context.MODE_PRIVATE)
    if (directory.exists()) {
        val path = File(directory, fileName)
        if (path.exists()) {
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(path)
                // The finally block still closes the stream after this return.
                return BitmapFactory.decodeStream(fis)
            } catch (e: FileNotFoundException) {
            } catch (e: IOException) {
            } finally {
                try { fis?.close() } catch (e: IOException) {}
            }
        }
    }
    return bitmap
}

/**
 * Replaces fileName inside the private directory name with the compressed bitmap. Open and write
 * errors are caught and not reported to the caller.
 */
fun Context.saveBitmapToInternal(name: String, fileName: String, bitmap: Bitmap, compressFormat: Bitmap.CompressFormat) {
    val wrapper = ContextWrapper(this.applicationContext)
    val directory = wrapper.getDir(name, Context.MODE_PRIVATE)
    if (directory.exists()) {
        val path = File(directory, fileName)
        if (path.exists()) {
            path.delete()
        }
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(path)
            // Quality 100 is the highest setting for lossy formats; PNG ignores the quality value.
            bitmap.compress(compressFormat, 100, fos)
        } catch (e: FileNotFoundException) {
        } catch (e: IOException) {
        } finally {
            try { fos?.close() } catch (e: IOException) {}
        }
    }
}


/**
 * Locale.toString() gives forms like ja or ja_JP. Both match, while ja_JP_JP and en_US do not.
 */
fun isJapaneseLocale(): Boolean = Locale.getDefault().toString().matches(Regex("^ja(_[A-Z]{2})?$"))

/**
 * Uses the pattern letters of Android's DateFormat; for example, yyyy-MM-dd gives a four-digit
 * year, the month and the day joined by hyphens.
 */
fun Date.formatDate(pattern: String): String = DateFormat.format(pattern, this).toString()

/**
 * Runs func on the calling thread's Looper after delay ms and returns a function that cancels it.
 * Handler() throws when the calling thread has no Looper. Cancelling after func has already run
 * has no effect.
 */
fun postDelayedCancellable(delay: Long, func: () -> Unit): () -> Unit {
    val handler = Handler()
    val runnable = Runnable(func)
    handler.postDelayed(runnable, delay)
    return { handler.removeCallbacks(runnable) }
}

/**
 * Animates from the view's current alpha, so the view only visibly fades when its alpha is already
 * below 1.
 */
fun View.fadeIn() {
    this.animateAlpha(200L, 1f, null)
}

/**
 * Animates alpha from its current value to the target. Android also calls onAnimationEnd after a
 * cancel, so onEnd runs whether the animation finishes or is cancelled.
 */
fun View.animateAlpha(duration: Long, alpha: Float, onEnd: (() -> Unit)?) {
    val animator = ObjectAnimator.ofFloat(this, "alpha", alpha).setDuration(duration)
    val animationSet = AnimatorSet().apply { play(animator) }
    val listener = object: Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator?) {
            onEnd?.invoke()
        }
        override fun onAnimationRepeat(animation: Animator?) {}
        override fun onAnimationStart(animation: Animator?) {}
        override fun onAnimationCancel(animation: Animator?) {}
    }
    animationSet.addListener(listener)
    animationSet.start()
}

/**
 * Computes the center from the margins and the measured size: leftMargin 10, topMargin 20, width
 * 100 and height 50 give (60, 45). The view must have been measured first. The cast throws unless
 * the params are RelativeLayout.LayoutParams, and assert checks only when JVM assertions are
 * enabled.
 */
fun View.getViewCenter(): Point {
    assert(this.parent is RelativeLayout)
    val relativeLayoutParams = this.layoutParams as RelativeLayout.LayoutParams

    val top = relativeLayoutParams.topMargin
    val left = relativeLayoutParams.leftMargin

    val width = this.measuredWidth
    val height = this.measuredHeight

    return Point(left+(width/2), top+(height/2))
}

/**
 * Declared on String.Companion, so it is called as String.generateUuid(). It returns a random
 * 36-character UUID string.
 */
fun String.Companion.generateUuid(): String = UUID.randomUUID().toString()

/**
 * Replaces whatever the clipboard holds with this text as a plain-text clip.
 */
fun String.copyTextToClipboard(context: Context) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clipData = ClipData.newPlainText("label", this)
    clipboardManager.primaryClip = clipData
}

/**
 * newUri uses the content resolver to fill in the clip's MIME type.
 */
fun Uri.copyUriToClipboard(context: Context) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clipData = ClipData.newUri(context.contentResolver, "Uri", this)
    clipboardManager.primaryClip = clipData
}

fun Context.isNetworkConnected(): Boolean {
    val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = cm.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, and that case counts as not
    // connected.
    return netInfo?.isConnectedOrConnecting ?: false
}

/**
 * Appends to the existing filters instead of replacing them, so each call adds another copy of the
 * filter.
 */
fun EditText.addNewlineStrippingFilter() {
    filters = filters.toMutableList().apply { add(NewlineStrippingFilter.newlineFilterInstance) }.toTypedArray()
}

fun EditText.addWhitespaceStrippingFilter() {
    filters = filters.toMutableList().apply { add(WhitespaceStrippingFilter.whitespaceFilterInstance) }.toTypedArray()
}

/**
 * Reads the framework's status_bar_height dimension and returns 0 when that resource is not found.
 */
fun Context.getStatusBarHeight(): Int {
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

/**
 * Returns an empty string when the package lookup throws NameNotFoundException.
 */
fun Context.getAppVersionName(): String {
    val pm = this.packageManager
    return try {
        pm.getPackageInfo(this.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}

fun Uri.normalizeUri(): Uri {
    if (!this.userInfo.isNullOrEmpty()) {
        val scheme = this.toString().replace("".toRegex(), "\$1\$2")
        return Uri.parse(scheme)
    }
    return this
}

/**
 * Returns null when URLUtil rejects the string. Otherwise it returns the parsed URI as a string,
 * passing it through normalizeUri only when it carries user info.
 */
fun String.toValidUrl(): String? {
    if (URLUtil.isValidUrl(this)) {
        val uri = Uri.parse(this)
        return uri?.let {
            if (it.userInfo.isNullOrEmpty()) {
                uri.toString()
            } else {
                uri.normalizeUri().toString()
            }
        }
    }
    return null
}

/**
 * Enables haptic feedback first because performHapticFeedback does nothing on a view with the flag
 * off. The system setting can still suppress the vibration.
 */
fun View.vibrateOnTap() {
    this.isHapticFeedbackEnabled = true
    this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}

fun View.playClickSound() = this.playSoundEffect(AudioManager.FX_KEY_CLICK)

/**
 * Decodes with Base64.DEFAULT and reads the bytes as UTF-8. Malformed input makes Base64.decode
 * throw IllegalArgumentException.
 */
fun decodeBase64Utf8(str: String): String = String(android.util.Base64.decode(str, android.util.Base64.DEFAULT), StandardCharsets.UTF_8)

/**
 * Renamed on the JVM because this extension compiles to decodeBase64Utf8(String), the same
 * signature as the top-level function above.
 */
@JvmName("decodeBase64Utf8Receiver")
fun String.decodeBase64Utf8(): String = decodeBase64Utf8(this)

fun Context.getColorFromResource(resId: Int) = ContextCompat.getColor(this, resId)

fun Fragment.getFragmentColorRes(resId: Int) = ContextCompat.getColor(this.context, resId)

fun Fragment.getFragmentString(resId: Int) = this.context.getString(resId)

fun Context.hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Opens the public Pictures directory through a FileProvider URI in an app the user picks,
 * granting it read access. getUriForFile throws IllegalArgumentException when the path lies
 * outside what the provider for fileProviderAuthority declares.
 */
fun Activity.openPicturesFolder() {
    val uri = FileProvider.getUriForFile(this, fileProviderAuthority, getPicturesAlbumDir(""))
    val intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "*/*"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    startActivity(Intent.createChooser(intent, null))
}

/**
 * Opens this app's system details page. The flags keep that screen out of the history stack and
 * out of recents.
 */
fun Activity.openAppSettings() {
    val intent = Intent()
    with(intent) {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        addCategory(Intent.CATEGORY_DEFAULT)
        data = Uri.parse("package:" + this@openAppSettings.packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    }
    startActivity(intent)
}

/**
 * Writes the bitmap to images/fileName in the cache directory and then shares a FileProvider URI
 * for it. jpg and jpeg are written as JPEG, webp as WEBP, and anything else as PNG. An IOException
 * ends the method silently before anything is shared.
 */
fun Activity.shareBitmap(bitmap: Bitmap, fileName: String, fileType: String) {
    try {
        val cachePath = File(this.cacheDir, "images")
        cachePath.mkdir()
        val stream = FileOutputStream("$cachePath/$fileName")
        when (fileType) {
            "png" -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            "jpg" -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            "jpeg" -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            "webp" -> bitmap.compress(Bitmap.CompressFormat.WEBP, 100, stream)
            else -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        stream.close()
        // This is the same directory as cachePath, and newFile points at the file just written.
        val imagePath = File(this.cacheDir, "images")
        val newFile = File(imagePath, fileName)
        val contentUri = FileProvider.getUriForFile(this, fileProviderAuthority, newFile)

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // FileProvider takes the MIME type from the file name's extension.
            setDataAndType(contentUri, contentResolver.getType(contentUri))
            putExtra(Intent.EXTRA_STREAM, contentUri)
        }
        startActivity(Intent.createChooser(shareIntent, "Share Image"))
    } catch (e: IOException) {
    }
}

/**
 * Queues a DownloadManager download into the public directory place. With no network it shows a
 * dialog instead. When the write permission is missing or the URL is empty or invalid, nothing
 * happens and nothing is shown.
 */
fun Activity.downloadFile(
        url: String,
        fileName: String? = null,
        mimeType: String? = null,
        userAgent: String = "",
        place: String = Environment.DIRECTORY_DOWNLOADS,
        subPath: String = ""
) {
    if (!this.isNetworkConnected()) {
        this.showNoInternetDialog()
    } else if (this.hasWriteStoragePermission && url.isNotEmpty() && URLUtil.isValidUrl(url)) {
        val ext = MimeTypeMap.getFileExtensionFromUrl(url)
        val mime = mimeType ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        // Without fileName, the name is the current time in milliseconds plus the URL's extension:
        // for .../photo.jpg that gives the millisecond count followed by .jpg, or the bare number
        // when the URL has no extension.
        val file = fileName ?: "${Date().time}${if (ext.isEmpty()) "" else ".$ext"}"
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mime)
            // Copies the WebView cookies for this URL into the request, so the download carries
            // the same session as the page.
            addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            addRequestHeader("User-Agent", userAgent)
            setDescription("Downloading...")
            setTitle(file)
            allowScanningByMediaScanner()
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // subPath and file are joined with no separator, so subPath needs a trailing slash:
            // shots/ and a.png give shots/a.png.
            setDestinationInExternalPublicDir(place, "$subPath$file")
        }
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }
}

/**
 * Shows a message with a single OK button; AlertDialog buttons dismiss the dialog after their
 * listener runs.
 */
fun Activity.showNoInternetDialog() {
    val alertDialogBuilder = AlertDialog.Builder(this)
    with(alertDialogBuilder) {
        setMessage(R.string.no_internet_connection)
        setPositiveButton(R.string.c_ok, EmptyClickListener.emptyClickInstance)
        create().show()
    }
}

/**
 * Creates the album folder under the public Pictures directory if needed. It returns the path even
 * if mkdirs fails.
 */
fun getPicturesAlbumDir(album: String): File {
    val path = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album)
    path.mkdirs()
    return path
}
