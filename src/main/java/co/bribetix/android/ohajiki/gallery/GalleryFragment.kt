/*
 * Shows the image entries of the hosting GalleryActivity as a three-column grid with a full-screen
 * preview, and saves them one at a time or as a multi-selection. A tap on a grid cell does one of
 * two things. In selection mode it toggles that position in selectedPositions. Otherwise it sets
 * currentPosition and opens the preview, which the next, previous, share and download buttons then
 * act on. Entries starting with "http" are handed to downloadFile, and any other entry is decoded
 * from base64 and written by saveImage, which posts a notification and asks the media scanner to
 * index the file. Downloads that lack storage permission park their work in
 * permissionGrantedCallback, which onRequestPermissionsResult runs or drops, while viewCreated
 * keeps state changes made before onViewCreated from touching views.
 */
package co.bribetix.android.ohajiki.gallery

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import co.bribetix.android.ohajiki.IconFont
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.activity.GalleryActivity
import co.bribetix.android.ohajiki.fileProviderAuthority
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.downloadFile
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.getFragmentColorRes
import co.bribetix.android.ohajiki.getFragmentString
import co.bribetix.android.ohajiki.getPicturesAlbumDir
import co.bribetix.android.ohajiki.hasWriteStoragePermission
import co.bribetix.android.ohajiki.hide
import co.bribetix.android.ohajiki.isVisible
import co.bribetix.android.ohajiki.openAppSettings
import co.bribetix.android.ohajiki.postDelayedCancellable
import co.bribetix.android.ohajiki.shareBitmap
import co.bribetix.android.ohajiki.show
import co.bribetix.android.ohajiki.showStartDownloadToast
import co.bribetix.android.ohajiki.showToast
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

class GalleryFragment : Fragment() {
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onActivityCreated;
     * in the companion they are shared by every instance.
     */
    companion object {
        private var selectedPositionsKey = "bt6hRsaAAGhYLbrdzTBMnTQN"
        private var pageIndexKey = "oxhQwwahbJBfkKFEFQBtVKt9"
        private var editModeKey = "TzsEkwFBwtjecrbLE8PwUUQY"
        private var previewShownKey = "ysrhjmwL6oPwJAvHeYAyanaM"
        private val keyValue = String.generateUuid()
        /**
         * Shared across instances and incremented after each posted notification, so each saved
         * image gets its own notification id and PendingIntent request code, starting from 10000.
         */
        private var notificationId = 10000
    }
    /**
     * Binds one cell per entry of imageUrls; each cell's check mark reflects selectedPositions and
     * its picture is loaded through showImage.
     */
    private inner class GalleryAdapter : RecyclerView.Adapter<GalleryAdapter.ImageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ImageViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_gallery, parent, false)
            return ImageViewHolder(view)
        }
        override fun getItemCount(): Int {
            return imageUrls.size
        }
        override fun onBindViewHolder(holder: ImageViewHolder?, position: Int) {
            val imageUrl = imageUrls[position]
            if (holder != null) {
                holder.imageUrl = imageUrl
                // The check mark follows the selection set, so rebinding after notifyItemChanged
                // or notifyDataSetChanged is what updates it on screen.
                if (selectedPositions.contains(holder.adapterPosition)) {
                    holder.checkView.show()
                } else {
                    holder.checkView.hide()
                }
                // Inline data entries get a separate background color from web images.
                if (imageUrl.startsWith("data")) {
                    holder.itemView.setBackgroundColor(getFragmentColorRes(R.color.base64_item_background))
                } else {
                    holder.itemView.setBackgroundColor(Color.WHITE)
                }
                showImage(imageUrl, holder.imageView)
            }
        }
        /**
         * Holds the cell views and the URL last bound to it; the holder itself is the click
         * listener for the whole cell.
         */
        inner class ImageViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val imageView: ImageView = itemView.findViewById(R.id.imageView)
            val checkView: TextView = itemView.findViewById(R.id.checkView)
            lateinit var imageUrl: String
            /**
             * In selection mode a tap toggles this adapter position, rebinds the cell to refresh
             * its check mark and re-dims the zip button; otherwise it makes the position current
             * and opens the preview.
             */
            override fun onClick(v: View?) {
                if (selectionMode) {
                    if (selectedPositions.contains(adapterPosition)) {
                        selectedPositions.remove(adapterPosition)
                    } else {
                        selectedPositions.add(adapterPosition)
                    }
                    adapter.notifyItemChanged(adapterPosition)
                    updateZipButtonAlpha()
                } else {
                    updatePageIndex(adapterPosition)
                    val previewArea = findViewById<RelativeLayout>(R.id.previewWrapper)
                    // Opens the preview only if it is hidden, and loads the tapped image into it
                    // whether or not the thumbnail has finished loading.
                    if (!previewArea.isVisible()) {
                        previewArea.show()
                        previewVisible = true
                        showImage(imageUrl, findViewById<PhotoView>(R.id.previewView))
                    }
                }
            }
            init {
                // Needs an attached fragment; holders are only created after onViewCreated sets
                // the adapter.
                checkView.typeface = IconFont.FONTAWESOME.loadTypeface(context!!)
                itemView.setOnClickListener(this)
            }
        }
    }
    /**
     * Dims the zip button to 30% opacity while nothing is selected; it stays clickable, and
     * ZipDownloadClickListener ignores taps on an empty selection.
     */
    private fun updateZipButtonAlpha() {
        if (selectedPositions.isEmpty()) {
            findViewById<Button>(R.id.buttonDownloadZip).alpha = 0.3f
        } else {
            findViewById<Button>(R.id.buttonDownloadZip).alpha = 1.0f
        }
    }
    /**
     * Does nothing; passed where the dialog builder needs a listener.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }
    /**
     * Index into imageUrls of the previewed image; it is assigned only in updatePageIndex, which
     * keeps the counter text in step.
     */
    private var currentPosition = 0
    private lateinit var adapter: GalleryAdapter
    /**
     * Replaced with the activity's items in onActivityCreated; currentPosition and
     * selectedPositions index this list.
     */
    var imageUrls: List<String> = listOf()
    private var selectionMode = false
    /**
     * Adapter positions of checked cells; a set, so repeated toggles never duplicate, and sorted
     * before zip downloads.
     */
    private var selectedPositions = mutableSetOf<Int>()
    /**
     * Set at the end of onViewCreated; until then applySelectionMode and updatePageIndex only
     * record state.
     */
    private var viewCreated = false
    var previewVisible = false
    /**
     * Non-null while a download tap is being debounced; the delayed block posted with it resets it
     * to null.
     */
    private var downloadTimeoutCallback: (() -> Unit)? = null
    private var zipTimeoutCallback: (() -> Unit)? = null
    /**
     * Work deferred until storage permission is granted; run or discarded in
     * onRequestPermissionsResult.
     */
    private var permissionGrantedCallback: (() -> Unit)? = null
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognize this
     * fragment's request.
     */
    private val permissionRequestCode = 1212
    /**
     * Lazily created by findViewById and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Records the mode and, once views exist, recolors the edit button, shows or hides the zip
     * button and rebinds every cell; leaving the mode clears the selection so no stale check marks
     * remain.
     */
    private fun applySelectionMode(enabled: Boolean) {
        selectionMode = enabled
        if (viewCreated) {
            if (enabled) {
                findViewById<Button>(R.id.buttonEdit).setTextColor(getFragmentColorRes(R.color.colorAccent))
                findViewById<Button>(R.id.buttonDownloadZip).show()
            } else {
                findViewById<Button>(R.id.buttonEdit).setTextColor(getFragmentColorRes(R.color.gray6))
                findViewById<Button>(R.id.buttonDownloadZip).hide()
                selectedPositions.clear()
            }
            updateZipButtonAlpha()
            adapter.notifyDataSetChanged()
        }
    }
    /**
     * onActivityCreated runs after onViewCreated, so viewCreated is already true and the restored
     * page index and mode update the counter and buttons directly.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        imageUrls = (activity as GalleryActivity).items
        if (savedInstanceState != null) {
            // Copies into a LinkedHashSet so the restored selection stays mutable; a missing key
            // yields an empty set.
            selectedPositions = LinkedHashSet(savedInstanceState.getIntegerArrayList(selectedPositionsKey) ?:listOf())
            updatePageIndex(savedInstanceState.getInt(pageIndexKey, 0))
            applySelectionMode(savedInstanceState.getBoolean(editModeKey, false))
            previewVisible = savedInstanceState.getBoolean(previewShownKey, false)
        }
    }
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.let {
            // Bundle stores integer lists only as ArrayList, hence the copy of the set.
            it.putIntegerArrayList(selectedPositionsKey, ArrayList(selectedPositions))
            it.putInt(pageIndexKey, currentPosition)
            it.putBoolean(editModeKey, selectionMode)
            it.putBoolean(previewShownKey, previewVisible)
        }
    }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_gallery, container, false)
    }
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Preview and zip controls start hidden, and the zip button starts dimmed because the
        // selection is empty.
        findViewById<RelativeLayout>(R.id.previewWrapper).hide()
        findViewById<Button>(R.id.buttonNext).typeface = IconFont.FONTAWESOME.loadTypeface(context!!)
        findViewById<Button>(R.id.buttonPrev).typeface = IconFont.FONTAWESOME.loadTypeface(context!!)
        findViewById<Button>(R.id.buttonDownload).typeface = IconFont.FONTAWESOME.loadTypeface(context!!)
        findViewById<Button>(R.id.buttonShare).typeface = IconFont.FONTAWESOME.loadTypeface(context!!)
        findViewById<Button>(R.id.buttonEdit).typeface = IconFont.FONTAWESOME.loadTypeface(context!!)
        findViewById<Button>(R.id.buttonDownloadZip).typeface = IconFont.FONTAWESOME.loadTypeface(context!!)
        findViewById<Button>(R.id.buttonCheckAll).hide()
        findViewById<Button>(R.id.buttonDownloadZip).hide()
        findViewById<Button>(R.id.buttonDownloadZip).alpha = 0.3f
        val touchArea = findViewById<PhotoView>(R.id.previewView)
        // Tapping the preview image toggles the navigation, download, share and counter overlays
        // together, using the next button's visibility as the current state.
        touchArea.setOnClickListener {
            if (findViewById<Button>(R.id.buttonNext).isVisible()) {
                findViewById<Button>(R.id.buttonNext).hide()
                findViewById<Button>(R.id.buttonPrev).hide()
                findViewById<Button>(R.id.buttonDownload).hide()
                findViewById<Button>(R.id.buttonShare).hide()
                findViewById<TextView>(R.id.textView).hide()
            } else {
                findViewById<Button>(R.id.buttonNext).show()
                findViewById<Button>(R.id.buttonPrev).show()
                findViewById<Button>(R.id.buttonDownload).show()
                findViewById<Button>(R.id.buttonShare).show()
                findViewById<TextView>(R.id.textView).show()
            }
        }
        val nextButton = findViewById<Button>(R.id.buttonNext)
        nextButton.setOnClickListener {
            // With one image or none there is nothing to page to.
            if (imageUrls.size > 1) {
                // Wraps past the end: with 5 images, position 4 becomes 5, which resets to 0.
                updatePageIndex(currentPosition + 1)
                if (currentPosition >= imageUrls.size) {
                    updatePageIndex(0)
                }
                val imageUrl = imageUrls[currentPosition]
                val previewArea = findViewById<PhotoView>(R.id.previewView)
                showImage(imageUrl, previewArea)
                // Scrolls the grid to 12 cells past the current one, clamped to the last index;
                // e.g. position 2 of 10 gives min(14, 9) = 9.
                findViewById<RecyclerView>(R.id.rv).scrollToPosition(Math.min(currentPosition+ 12, imageUrls.size - 1))
            }
        }
        val prevButton = findViewById<Button>(R.id.buttonPrev)
        prevButton.setOnClickListener {
            if (imageUrls.size > 1) {
                // Wraps before the start: position 0 becomes -1, which resets to the last index.
                updatePageIndex(currentPosition - 1)
                if (currentPosition < 0) {
                    updatePageIndex(imageUrls.size - 1)
                }
                val imageUrl = imageUrls[currentPosition]
                val previewArea = findViewById<PhotoView>(R.id.previewView)
                showImage(imageUrl, previewArea)
            }
        }
        val downloadButton = findViewById<Button>(R.id.buttonDownload)
        downloadButton.setOnClickListener(DownloadClickListener())
        // Shares the bitmap already shown in the preview, so nothing happens unless the preview's
        // drawable is a BitmapDrawable.
        findViewById<Button>(R.id.buttonShare).setOnClickListener {
            (findViewById<PhotoView>(R.id.previewView).drawable as? BitmapDrawable)
                ?.bitmap?.let {
                    // The extension comes from the current URL, lowercased, with "png" when none
                    // is found; the file name adds the current time in milliseconds.
                    val fileExtension = MimeTypeMap
                        .getFileExtensionFromUrl(imageUrls[currentPosition])
                        ?.toLowerCase()
                        ?.takeIf { it.isNotEmpty() } ?: "png"
                    activity.shareBitmap(it, "image" + Date().time + "." + fileExtension, fileExtension)
                }
        }
        val editButton = findViewById<Button>(R.id.buttonEdit)
        editButton.setOnClickListener {
            applySelectionMode(!selectionMode)
        }
        val zipButton = findViewById<Button>(R.id.buttonDownloadZip)
        zipButton.setOnClickListener(ZipDownloadClickListener())
        val checkButton = findViewById<Button>(R.id.buttonCheckAll)
        // Selects every position when any is unchecked and clears all when every item is checked;
        // comparing sizes relies on the set holding only positions within the list.
        checkButton.setOnClickListener {
            if (imageUrls.size == selectedPositions.size) {
                selectedPositions.clear()
            } else {
                for (i in 0 until imageUrls.size) {
                    selectedPositions.add(i)
                }
            }
            updateZipButtonAlpha()
            adapter.notifyDataSetChanged()
        }
        val recycleView = findViewById<RecyclerView>(R.id.rv)
        // Three-column vertical grid, whose span count GridDividerDecoration reads back.
        recycleView.layoutManager = GridLayoutManager(context, 3, LinearLayoutManager.VERTICAL, false)
        recycleView.setHasFixedSize(true)
        adapter = GalleryAdapter()
        recycleView.adapter = adapter
        recycleView.addItemDecoration(GridDividerDecoration(context!!))
        // Reopens the preview with its counter and image when previewVisible is already set at
        // this point.
        if (previewVisible) {
            findViewById<TextView>(R.id.textView).text = "${currentPosition + 1}/${imageUrls.size}"
            findViewById<RelativeLayout>(R.id.previewWrapper).show()
            val url = imageUrls[currentPosition]
            showImage(url, findViewById<PhotoView>(R.id.previewView))
        }
        // From here on applySelectionMode and updatePageIndex update views as well as state.
        viewCreated = true
        super.onViewCreated(view, savedInstanceState)
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping cached views keeps findViewById from returning views of the destroyed hierarchy
        // once the view is recreated.
        viewCache?.clear()
    }

    // Looks up a view of the fragment's layout, caching it by id until the view is destroyed.
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewById(id: Int): T {
        // On a miss the id is looked up in the current root view and the result cached; with no
        // root view nothing is cached and null is cast to T.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            val rootView = view
            if (rootView != null) {
                cachedView = rootView.findViewById(id)
                viewCache!![id] = cachedView
            }
        }
        return cachedView as T
    }
    /**
     * Rechecks the permission rather than reading grantResults. If granted, it runs the deferred
     * work; otherwise it shows a dialog that opens app settings. The callback is cleared in both
     * cases, so it runs at most once per request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            if (activity.hasWriteStoragePermission) {
                permissionGrantedCallback?.invoke()
            } else {
                AlertDialog.Builder(activity).let {
                    it.setMessage(R.string.download_permission_move_to_settings)
                    it.setPositiveButton(R.string.c_settings) { _, _ ->
                        activity.openAppSettings()
                    }
                    it.setNegativeButton(null, NoOpClickListener)
                    it.setCancelable(false)
                    it.create().show()
                }
            }
            permissionGrantedCallback = null
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
    /**
     * Saves the current preview image: web URLs go to downloadFile with the pictures directory and
     * subPath Ohajiki/, and anything else is decoded and written by saveImage.
     */
    private inner class DownloadClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // Taps are ignored while the field is non-null, which lasts until the delayed block
            // clears it 1500 ms after an accepted tap.
            if (downloadTimeoutCallback == null) {
                downloadTimeoutCallback = postDelayedCancellable(1500L) { downloadTimeoutCallback = null }
                // The URL is captured at tap time, so deferred work saves the image that was
                // current when tapped, even if the user pages on meanwhile.
                val urlStr = imageUrls[currentPosition]

                fun startDownload() {
                    if (urlStr.startsWith("http")) {
                        context.showToast(R.string.start_downloading)
                        activity.downloadFile(urlStr, place = Environment.DIRECTORY_PICTURES,
                            subPath = "Ohajiki/")
                    } else {
                        saveImage(urlStr)
                    }
                }
                // Without permission, the download is stored for onRequestPermissionsResult and
                // the request flow is started.
                if (activity.hasWriteStoragePermission) {
                    startDownload()
                } else {
                    permissionGrantedCallback = { startDownload() }
                    this@GalleryFragment.requestStoragePermission()
                }
            }
        }
    }

    /**
     * Saves every selected image in ascending position order, naming web downloads by one shared
     * timestamp plus the position.
     */
    private inner class ZipDownloadClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // Needs a non-empty selection and debounces for 5000 ms the same way as the single
            // download.
            if (zipTimeoutCallback == null && selectedPositions.isNotEmpty()) {
                zipTimeoutCallback = postDelayedCancellable(5000L) { zipTimeoutCallback = null }
                fun startZipDownload() {
                    context.showStartDownloadToast()
                    val timeMillis = Date().time.toString()
                    selectedPositions.sorted().forEach { position ->
                        val url = imageUrls[position]
                        // Lowercased, with "jpeg" mapped to "jpg" and a missing extension falling
                        // back to "png"; e.g. position 3 with a .JPEG URL is saved as image, the
                        // timestamp, 3 and .jpg.
                        val fileExtension = MimeTypeMap
                            .getFileExtensionFromUrl(url)
                            ?.toLowerCase()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { if (it == "jpeg") "jpg" else it } ?: "png"
                        if (url.startsWith("http")) {
                            activity.downloadFile(url, "image$timeMillis$position.$fileExtension",
                                place = Environment.DIRECTORY_PICTURES, subPath = "Ohajiki/")
                        } else {
                            // Data entries skip the shared name; saveImage names its own file by
                            // the current time.
                            saveImage(url)
                        }
                    }
                }
                if (activity.hasWriteStoragePermission) {
                    startZipDownload()
                } else {
                    permissionGrantedCallback = { startZipDownload() }
                    this@GalleryFragment.requestStoragePermission()
                }
            }
        }
    }

    /**
     * Draws 1-dip lines, converted by dipToPx, over the grid cells: a top line on the first row of
     * attached children, a bottom line on every child and a right line on every child outside the
     * third column.
     */
    private inner class GridDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
        private val topDivider: Drawable
        private val bottomDivider: Drawable
        private val rightDivider: Drawable
        private val extraDivider: Drawable

        override fun onDraw(c: Canvas?, parent: RecyclerView?) {
            if (parent != null && c != null) {
                val childCount = parent.childCount
                val divideWidth = dipToPx(1)
                val divideHeight = dipToPx(1)
                val layoutManager = findViewById<RecyclerView>(R.id.rv).layoutManager
                val spanCount = (layoutManager as GridLayoutManager).spanCount
                for (i in 0 until childCount) {
                    val divided = parent.getChildAt(i)
                    // Indices count currently attached children, not adapter positions, so the top
                    // line goes on the first spanCount children on screen.
                    if (i < spanCount) {
                        topDivider.setBounds(divided.left, divided.top, divided.right, divided.top + divideHeight)
                        topDivider.draw(c)
                    }
                    bottomDivider.setBounds(divided.left, divided.bottom - divideHeight, divided.right, divided.bottom)
                    bottomDivider.draw(c)
                    // With a span of 3, an index modulo 3 equal to 2 is the right-most column,
                    // which gets no right line.
                    if (i % spanCount != 2) {
                        rightDivider.setBounds(divided.right - divideWidth, divided.top, divided.right, divided.bottom)
                        rightDivider.draw(c)
                    }
                }
            }
        }

        init {
            topDivider = ContextCompat.getDrawable(context, R.drawable.line_divider)
            bottomDivider = ContextCompat.getDrawable(context, R.drawable.line_divider)
            rightDivider = ContextCompat.getDrawable(context, R.drawable.line_divider)
            extraDivider = ContextCompat.getDrawable(context, R.drawable.line_divider)
        }
    }

    /**
     * Changes currentPosition and, once views exist, the counter, shown one-based: index 0 of 8
     * reads 1/8.
     */
    private fun updatePageIndex(index: Int) {
        currentPosition = index
        if (viewCreated) {
            findViewById<TextView>(R.id.textView).text = "${currentPosition + 1}/${imageUrls.size}"
        }
    }
    /**
     * Does nothing when the permission is already granted. If the system would show no rationale,
     * it first shows an explaining dialog whose OK button requests the permission; otherwise it
     * requests at once. The result arrives in onRequestPermissionsResult.
     */
    fun requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(getFragmentString(R.string.download_permission_ask))
                builder.setPositiveButton(R.string.c_ok) { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
                }
                builder.setNegativeButton(null, NoOpDialogClickListener)
                builder.setCancelable(false)
                builder.setOnDismissListener(NoOpDismissListener)
                builder.create().show()
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
            }
        }
    }
    /**
     * Matches the data URI header up to and including ";base64," so only the payload is left for
     * decoding.
     */
    private val base64Pattern = Regex("^data:.*;base64,")
    private object NoOpDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }
    private object NoOpDismissListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {}
    }
    /**
     * Data entries are decoded on the calling thread and leave the view unchanged when decoding
     * fails; other entries are loaded through Picasso.
     */
    private fun showImage(url: String, imageView: ImageView) {
        if (url.startsWith("data")) {
            val drawable = decodeBase64Image(url)
            if (drawable != null) {
                imageView.setImageDrawable(drawable)
            }
        } else {
            Picasso.with(context).load(url).into(imageView)
        }
    }
    /**
     * Strips the header, decodes the payload and wraps the bitmap in a drawable; it returns null
     * when the bytes are not an image, and any exception, such as malformed base64, also yields
     * null.
     */
    private fun decodeBase64Image(base64: String): BitmapDrawable? {
        return try {
            val imageBytes = Base64.decode(base64Pattern.replace(base64, ""), Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)?.let {
                BitmapDrawable(resources, it)
            }
        } catch (e: Exception) {
            StringBuilder().append("base64Convert: ").append(e)
            null
        }
    }

    /**
     * Captures the lowercase subtype after image/; replacing the whole match with group 1 leaves
     * only that subtype, e.g. data:image/jpeg;base64,AAAA becomes jpeg, while a string that does
     * not match stays whole.
     */
    private val dataUriPattern = Regex("^data:image/([a-z]+).*;base64,.+")
    private fun saveImage(base64: String) {
        // Only jpeg and jpg keep JPEG, both as the jpeg extension; gif or an unmatched string
        // become png.
        val ext = dataUriPattern.replace(base64, "$1").toLowerCase().let {
            when (it) {
                "jpeg" -> "jpeg"
                "jpg" -> "jpeg"
                else -> "png"
            }
        }
        val mimeType = "image/${ext}"
        val albumDir = getPicturesAlbumDir("Ohajiki")
        val dateStr = Date()
        // The file is named by the current time in milliseconds, so two saves in the same
        // millisecond share a name.
        val outputFile = File(albumDir, "image${dateStr.time}.$ext")
        val decodedImage = decodeBase64Image(base64)
        // Undecodable data shows a toast, and no output file is opened.
        if (decodedImage == null) {
            context.showToast("Error couldn't convert base64")
        } else {
            var fileOutputStream: FileOutputStream? = null
            try {
                fileOutputStream = FileOutputStream(outputFile)
                when (ext) {
                    "jpeg" -> {
                        // Re-encodes the decoded bitmap at quality 100 rather than writing the
                        // original bytes.
                        decodedImage.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                    }
                    "jpg" -> {
                        decodedImage.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                    }
                    else -> decodedImage.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                }
                // Builds a notification whose tap opens the saved file through a FileProvider URI,
                // with read permission granted to the viewing app.
                val builder = NotificationCompat.Builder(activity)
                builder.setContentTitle(getFragmentString(R.string.image_download_notification_title))
                val viewIntent = Intent(Intent.ACTION_VIEW)
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                viewIntent.setDataAndType(FileProvider.getUriForFile(activity, fileProviderAuthority, outputFile), "image/$ext")
                // notificationId also serves as the PendingIntent request code, so each
                // notification keeps its own intent.
                builder.setContentIntent(PendingIntent.getActivity(activity.applicationContext, notificationId, viewIntent, 0))
                builder.setSmallIcon(R.mipmap.ic_launcher)
                val notification = builder.build()
                // Auto-cancel removes the notification once it is tapped.
                notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
                val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(notificationId, notification)
                notificationId += 1
                // Asks the media scanner to index the new file so that gallery apps can list it.
                MediaScannerConnection.scanFile(activity, arrayOf(outputFile.absolutePath), arrayOf(mimeType),
                    NoOpScanListener)
            } catch (e: Exception) {
            } finally {
                // Closes the stream whether or not writing succeeded, ignoring close failures.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close()
                    } catch (e: IOException) {
                    }
                }
            }
        }
    }

    /**
     * Scan results are not used.
     */
    private object NoOpScanListener: MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {}
    }
}
