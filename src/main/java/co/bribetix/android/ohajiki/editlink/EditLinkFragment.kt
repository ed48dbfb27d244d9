/*
 * Shows the link items held in the shared LinkItemDatabase list as a reorderable list, and opens
 * EditLinkItemDialog to edit an existing link or add a new one. onCreate sorts the shared list,
 * and the inner adapter reads rows straight from it by position. A touch on a row's handle calls
 * startDrag, which goes to the ItemTouchHelper. moveItem then records where the drag started and
 * ended, and the holder's onCleared turns that into new order values that are saved. Dialog
 * results come back through onActivityResult, which tells edits from additions by request code.
 * dismissItem deletes a row only after the user confirms it.
 */
package co.bribetix.android.ohajiki.editlink

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.MotionEventCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.IconFont
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.bookmark.LongPressTouchCallback
import co.bribetix.android.ohajiki.database.LinkDatabase
import co.bribetix.android.ohajiki.database.LinkItem
import co.bribetix.android.ohajiki.database.LinkItemDatabase
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.getFragmentColorRes
import co.bribetix.android.ohajiki.touch.DragStarter
import co.bribetix.android.ohajiki.touch.ItemStateListener
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import kotlin.reflect.KClass

/**
 * Implements DragStarter so that the adapter's handle touch listener can hand a view holder to
 * itemTouchHelper through startDrag.
 */
class EditLinkFragment : Fragment(), View.OnClickListener, DragStarter {

    /**
     * Supplies the fixed tag string that TaggedFragment exposes for this fragment.
     */
    companion object : TaggedFragment<EditLinkFragment>{

        private val fragmentClass: KClass<EditLinkFragment> = EditLinkFragment::class

        override val tag: String = "uvVdsigoLovAVc7ZmNfTNmDH"

    }
    /**
     * Set in onViewCreated, so startDrag must not run before the view exists or the lateinit
     * access throws.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * The two request codes must differ because onActivityResult picks the edit or add branch by
     * comparing against them.
     */
    private val editRequestCode = 17924
    private val addRequestCode = 17914

    /**
     * Read once when the fragment instance is constructed, with true as the default.
     */
    private val preferenceFlag = AppSettings.getBoolean(AppSettings.flagKey,true)

    /**
     * Created in onCreate, before onViewCreated attaches it to the RecyclerView.
     */
    private lateinit var adapter: EditLinkAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.adapter = EditLinkAdapter(this)
        // Sorts the shared list before any row is bound, because the adapter maps positions
        // straight onto this list.
        LinkItemDatabase.getInstance().sortItems()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when no inflater is passed in.
        return inflater?.inflate(R.layout.fragment_edit_link_item, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        getView().findViewById<RecyclerView>(R.id.rv).setBackgroundColor(Color.WHITE)
        getView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        getView().findViewById<RecyclerView>(R.id.rv).adapter = this.adapter

        // The callback forwards move and dismiss events to the adapter's moveItem and dismissItem.
        val callback = LongPressTouchCallback(this.adapter)
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(getView().findViewById<RecyclerView>(R.id.rv))

        // ボタンのセットアップ
        getView().findViewById<Button>(R.id.buttonAdd).typeface = IconFont.FONTAWESOME.loadTypeface(context)
        getView().findViewById<Button>(R.id.buttonAdd).setOnClickListener(this)
        getView().findViewById<RelativeLayout>(R.id.wrapper).setBackgroundColor(getFragmentColorRes(R.color.grayE))

        // ボタンのセットアップ完了
        val rootLayout = view as RelativeLayout
        // 最初のレイアウト後に一度だけサイズを取得する
        val layout: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                val targetWidth = rootLayout.measuredWidth
                val targetHeight = rootLayout.measuredHeight
                // Removing the listener inside its own callback keeps it from firing on every
                // later layout pass.
                rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(layout)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        // Empties the in-memory list held by the singleton, which the adapter and all other
        // methods here share.
        LinkItemDatabase.getInstance().clearItems()
        super.onDestroy()
    }

    /**
     * Holds no copy of its own: every position indexes LinkItemDatabase.getInstance().items
     * directly, so changes to that list must be followed by a notify call.
     */
    inner class EditLinkAdapter(private val dragStartListener: DragStarter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        ItemTouchAdapter {
        /**
         * During a drag, dragFromPosition keeps the first source position and dragToPosition the
         * latest target. onCleared clears both.
         */
        var dragFromPosition: Int? = null
        var dragToPosition: Int? = null
        /**
         * Loaded from assets once per adapter and shared by all handle views, which draw their
         * glyph with it.
         */
        private val iconTypeface = Typeface.createFromAsset(context.assets, getString(IconFont.FONTAWESOME.fontNameRes))

        inner class EditLinkViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, ItemStateListener {
            val iconView: ImageView
            val titleView: TextView
            val urlView: TextView
            // Assigned in onBindViewHolder. onClick depends on the holder having been bound first.
            lateinit var item: LinkItem
            val handleView: TextView

            init {
                iconView = itemView.findViewById<View>(R.id.iconView) as ImageView
                titleView = itemView.findViewById<View>(R.id.titleTextView) as TextView
                urlView = itemView.findViewById<View>(R.id.urlTextView) as TextView
                handleView = itemView.findViewById<View>(R.id.handleView) as TextView
                handleView.typeface = iconTypeface
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View?) {
                // The dialog is prefilled from the bound item. Its tag comes back as the result
                // id, which is used to find the item again.
                val dialog = EditLinkItemDialog(item.tag,item.title,item.url,item.bitmap)
                // editRequestCode sends the dialog's result to the edit branch of
                // onActivityResult.
                dialog.setTargetFragment(this@EditLinkFragment, editRequestCode)
                dialog.show(fragmentManager!!,"P8VtugRBMuvsimJHyWfMPhZQ")
            }

            override fun onSelected() {

            }

            // moveItem only moved views, so the shared list still has the pre-drag order. That
            // lets database[newPosition] be read as the neighbour of the drop point.
            override fun onCleared() {
                if (dragFromPosition != null && dragToPosition != null) {
                    var oldPosition = dragFromPosition!!
                    var newPosition = dragToPosition!!
                    val database = LinkItemDatabase.getInstance().items
                    // Skips lists with fewer than two items, an out-of-range target and drops back
                    // onto the start. notifyDataSetChanged still runs in those cases and resets
                    // the rows moved during the drag.
                    if (database.size >= 2 && newPosition < database.size && oldPosition != newPosition) {
                        val item = database[oldPosition]
                        // Example with orders 10000 to 10004: moving index 1 to 3 gives
                        // (10003+10004)/2 = 10003.5, which falls after the old index 3. Moving
                        // index 3 to 1 gives (10000+10001)/2 = 10000.5, which falls at index 1.
                        if (oldPosition < newPosition) {
                            if (database.size-1 == newPosition) {
                                // 対象が最後の場合
                                item.order = database[newPosition].order+1
                            } else {
                                item.order = ((database[newPosition].order + database[newPosition+1].order) / 2)
                            }

                        } else {
                            if (newPosition == 0) {
                                // 先頭の場合
                                item.order = database[newPosition].order-1
                            } else {
                                item.order = ((database[newPosition-1].order + database[newPosition].order) / 2)
                            }
                        }
                        LinkItemDatabase.getInstance().updateItem(item)
                        // アイテムをソートする
                        if (database.size > 1) {
                            database.sortWith(LinkItemDatabase.Companion.ScoreComparator2())
                        }
                        // 改めて順序の番号を登録
                        var index = 10000.0
                        for (each in database) {
                            each.order = index++
                        }
                        // データベースに登録
                        for (item in database) {
                            LinkItemDatabase.getInstance().updateItem(item)
                        }
                    }
                    // Rebinds all rows so that the views, which moved only visually, match the
                    // re-sorted list and its alternating colours.
                    notifyDataSetChanged()
                }
                dragFromPosition = null
                dragToPosition = null
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@EditLinkFragment.activity).inflate(R.layout.item_edit_link_item, parent, false)
            return EditLinkViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder?, position: Int) {
            val vh = viewHolder as EditLinkViewHolder?
            val linkItem = LinkItemDatabase.getInstance().items[position]
            if (vh != null) {
                vh.item = linkItem
                vh.iconView.setImageBitmap(linkItem.bitmap)
                vh.titleView.text = linkItem.title
                vh.urlView.text = linkItem.url
                // The listener is set again on each bind so that it holds the current holder.
                vh.handleView.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                        // Starts the drag as soon as the handle is pressed. Returning false leaves
                        // the event unconsumed.
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            dragStartListener.startDrag(vh)
                        }
                        return false
                    }
                })

                // Alternates the row colour by even or odd adapter position.
                if (vh.adapterPosition % 2 == 0) {
                    vh.itemView.setBackgroundColor(this@EditLinkFragment.getFragmentColorRes(R.color.cell_even_light))
                } else {
                    vh.itemView.setBackgroundColor(this@EditLinkFragment.getFragmentColorRes(R.color.cell_odd_light))
                }
            }
        }

        override fun getItemCount(): Int {
            return LinkItemDatabase.getInstance().items.size
        }

        /**
         * Nothing is removed until the user confirms. The row is looked up again by tag inside the
         * OK handler, and nothing is deleted if no item matches.
         */
        override fun dismissItem(position: Int) {
            val database = LinkItemDatabase.getInstance().items
            val linkItem = database[position]
            val alert = AlertDialog.Builder(this@EditLinkFragment.activity)
            alert.setMessage("Delete?\n\n" + linkItem.title)
            alert.setPositiveButton("OK", DialogInterface.OnClickListener { di, i ->
                val itemDatabase = LinkItemDatabase.getInstance()
                val tag = linkItem.tag
                // タグが一致するアイテムをDBと一覧から削除
                val target = itemDatabase.items.find { item -> item.tag == tag }
                if (target != null) {
                    // The tag is bound as a parameter of the WHERE clause on the tag column, so
                    // only rows with that tag are deleted from the table.
                    itemDatabase.database.delete(LinkDatabase.tableName, LinkDatabase.tagColumn + " = ?", arrayOf(tag))
                    itemDatabase.items.remove(target)
                }
                notifyItemRemoved(position)
            })
            // Cancel, or dismissing the dialog, redraws the row at that position so it shows again
            // unchanged.
            alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> notifyItemChanged(position) })
            alert.setOnCancelListener { notifyItemChanged(position) }
            alert.create().show()
        }

        /**
         * Only moves the views. For a drag that passes 2 to 3 and then 3 to 4, dragFromPosition
         * stays 2 and dragToPosition ends at 4. The list is reordered only when onCleared runs.
         */
        override fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
            if (fromPosition == toPosition) {
                return false
            }
            if (dragFromPosition == null) {
                dragFromPosition = fromPosition
            }
            dragToPosition = toPosition
            notifyItemMoved(fromPosition, toPosition)
            return true
        }
    }

    /**
     * Called by the adapter's handle touch listener to begin a drag on that holder.
     */
    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }

    /**
     * resultCode is not checked. Any result that carries an intent is applied.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == editRequestCode) {
            if (intent != null) {
                // モード:編集
                val id = intent.getStringExtra(EditLinkItemDialog.getExtraId())!!
                val title = intent.getStringExtra(EditLinkItemDialog.getExtraTitle())
                val url = intent.getStringExtra(EditLinkItemDialog.getExtraUrl())

                // A title that is empty once line breaks are removed and the ends trimmed becomes
                // "no title"; for example, "\n " becomes "no title".
                val name = if (title != null && title.replace("[\\n\\r]".toRegex(),"").trim().isNotEmpty()) { title } else { "no title" }
                val bitmap: Bitmap? = intent.getParcelableExtra(EditLinkItemDialog.getExtraBitmap())

                // 元になるアイテムを探して直す
                val linkItem = LinkItemDatabase.getInstance().items.find { item->item.tag == id }
                // If no item has the returned tag, the result is dropped without any change.
                if (linkItem != null) {
                    linkItem.title = name
                    linkItem.url = url
                    linkItem.bitmap = bitmap
                    LinkItemDatabase.getInstance().updateItem(linkItem)
                    val item = LinkItemDatabase.getInstance().items
                    val index = item.indexOf(linkItem)
                    adapter.notifyItemChanged(index)
                }
            }
        } else if (requestCode == addRequestCode) {
            if (intent != null) {
                // モード:追加
                val id = intent.getStringExtra(EditLinkItemDialog.getExtraId())!!
                val title = intent.getStringExtra(EditLinkItemDialog.getExtraTitle())
                val url = intent.getStringExtra(EditLinkItemDialog.getExtraUrl())!!

                val name = if (title != null && title.replace("[\\n\\r]".toRegex(),"").trim().isNotEmpty()) { title } else { "no title" }
                val bitmap: Bitmap? = intent.getParcelableExtra(EditLinkItemDialog.getExtraBitmap())

                // When the dialog returns no bitmap, the launcher icon is stored instead.
                val saveBitmap: Bitmap = bitmap ?: BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)

                // 行を追加
                val database = LinkItemDatabase.getInstance()
                val items = database.items
                val lastItem = items.sortedBy { it.order }.lastOrNull()
                // The new order is one past the highest existing order: orders 10000.0 to 10003.0
                // give 10004.0, and an empty list gives 10001.0.
                val order = (lastItem?.order ?: 10000.0)+1.0
                val linkItem = LinkItem(id, name, url,order)
                linkItem.bitmap = saveBitmap
                // データベースへ追加する
                database.addItem(linkItem)
                // Takes the new row to be the last position in the shared list once addItem has
                // run.
                val index = items.size - 1
                // データベースに追加したことを知らせる
                adapter.notifyItemInserted(index)
                // 追加したアイテムをスクロールして表示領域に入れる
                getView().findViewById<RecyclerView>(R.id.rv).scrollToPosition(index)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onClick(view: View?) {
        when(view) {
            getView().findViewById<Button>(R.id.buttonAdd)-> {
                // A fresh UUID becomes the new item's tag and comes back as the result id.
                val id = String.generateUuid()
                // Opens the dialog with an empty title, a search URL template and the launcher
                // icon. addRequestCode sends its result to the add branch of onActivityResult.
                val dialog = EditLinkItemDialog(id,"","https://www.google.com/search?q=_Q_&num=30",BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                dialog.setTargetFragment(this@EditLinkFragment, addRequestCode)
                dialog.show(fragmentManager!!,"EzCNVPLZJPdj6GUmQwsYkPka")
            }
            else-> {}
        }
    }

}
