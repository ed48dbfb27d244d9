/*
 * Shows saved history in a vertical RecyclerView, in the reverse of the database query order. Data
 * flows from HistoryDatabase.getInstance().all into items, which HistoryAdapter reads for its
 * count and binding; refreshItems replaces that list and notifies the adapter. A single row leaves
 * both the database and items through a swipe toward the start edge, via SwipeCallback and
 * dismissItem, or through the Delete context-menu entry. The delete button clears the whole table
 * after a confirmation dialog, and tapping a row opens its URL in a new tab and removes the
 * fragment.
 */
package co.bribetix.android.ohajiki.history

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.AnalyticsManager
import co.bribetix.android.ohajiki.formatDate
import co.bribetix.android.ohajiki.fadeIn
import co.bribetix.android.ohajiki.vibrateOnTap
import co.bribetix.android.ohajiki.removeSelf
import co.bribetix.android.ohajiki.deleteAllPref
import co.bribetix.android.ohajiki.keyName
import co.bribetix.android.ohajiki.pageHistoryPref
import co.bribetix.android.ohajiki.navigation.DarknessMode
import co.bribetix.android.ohajiki.navigation.OpenMode
import co.bribetix.android.ohajiki.navigation.applyBackground
import co.bribetix.android.ohajiki.navigation.applyTextColor
import co.bribetix.android.ohajiki.navigation.sendOpenUrlIntent
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter

import kotlinx.android.synthetic.main.fragment_history.*

import kotlin.reflect.KClass

class HistoryFragment : Fragment() {

    companion object : TaggedFragment<HistoryFragment> {
        /**
         * Held in the companion so it outlives each fragment instance: onPause stores the list's
         * vertical scroll offset in pixels, and the first layout of the next view scrolls back by
         * it.
         */
        private var scrollOffset = 0
        override val tag: String = "FtPpvJFoXe9jiZiJyQPKxuFf"
        private val kClass: KClass<HistoryFragment> = HistoryFragment::class
    }

    private lateinit var adapter: HistoryAdapter
    private lateinit var itemTouchHelper: android.support.v7.widget.helper.ItemTouchHelper
    /**
     * Owned by the fragment and read by the adapter; refreshItems assigns a new list, so the
     * adapter must be notified after each replacement, while removeItem edits it in place.
     */
    private var items: MutableList<HistoryItem> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar on this screen. onDestroy() later keeps only
        // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The background follows the DarknessMode setting: black when enabled, white otherwise.
        if (DarknessMode.enabled) {
            wrapper.background = ContextCompat.getDrawable(activity, android.R.color.black)
        } else {
            wrapper.background = ContextCompat.getDrawable(activity, android.R.color.white)
        }

        rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = HistoryAdapter()
        rv.adapter = adapter
        // SwipeCallback gets this adapter as its ItemTouchAdapter so a completed swipe can reach
        // dismissItem.
        itemTouchHelper = android.support.v7.widget.helper.ItemTouchHelper(SwipeCallback(adapter))
        itemTouchHelper.attachToRecyclerView(rv)
        // Clearing happens only on the positive button; the list is then reloaded from the emptied
        // table before the analytics event is logged.
        buttonDelete.setOnClickListener {
            with(AlertDialog.Builder(activity)) {
                setMessage(R.string.history_delete_all_ask)
                setPositiveButton(R.string.c_delete) { _, _ ->
                    HistoryDatabase.getInstance().clearAll()
                    refreshItems()
                    AnalyticsManager.getAnalytics().logEvent(deleteAllPref, Bundle().apply {
                        putString(keyName, pageHistoryPref)
                    })
                }
                setNegativeButton(R.string.c_cancel, NoOpClickListener)
                create()
            }.show()
        }

        // Kept invisible until the first global layout, when fadeIn reveals the loaded rows.
        rv.alpha = 0f

        // Runs once, because the listener removes itself after loading the items. The fade-in and
        // scroll are posted so they run after the RecyclerView lays out the new data; for example,
        // an offset of 480 saved on pause scrolls the list down 480 pixels.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                refreshItems()
                rv.post {
                    rv.fadeIn()
                    rv.scrollBy(0, scrollOffset)
                }
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Replaces the whole list from the database in reversed query order. When isAdded is false
     * nothing changes.
     */
    private fun refreshItems() {
        if (isAdded) {
            items = HistoryDatabase.getInstance().all.reversed().toMutableList()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        // Measured in pixels from the top of the list content and applied again in the next view's
        // first layout.
        scrollOffset = rv.computeVerticalScrollOffset()
    }

    override fun onDestroy() {
        super.onDestroy()
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>(), ItemTouchAdapter {
        /**
         * Reads the outer items on every call, so it follows whichever list refreshItems last
         * assigned.
         */
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_history, parent, false)
            return HistoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
            val item = items[position]
            if (holder != null) {
                with(holder) {
                    this.item = item
                    titleView.text = item.title
                    urlView.text = item.url
                    dateView.text = item.date.formatDate("yyyy/MM/dd kk:mm")
                    // Alternates row colour by the parity of holder.adapterPosition: even is white,
                    // odd is grayE. applyBackground below gets the same parity and runs last.
                    itemView.background = ContextCompat.getDrawable(activity, if (holder.adapterPosition % 2 == 0) R.color.white else R.color.grayE)
                    titleView.applyTextColor()
                    urlView.applyTextColor()
                    dateView.applyTextColor()
                    itemView.applyBackground(holder.adapterPosition % 2 == 0)
                }
            }
        }

        override fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
            // Always refuses a move; SwipeCallback also turns long-press drag off and gives no
            // drag directions.
            return false
        }

        /**
         * Called when a swipe completes, and shares the delete path with the context menu.
         */
        override fun dismissItem(position: Int) {
            removeItem(position)
        }

        fun removeItem(position: Int) {
            // Deletes the database row whose tag matches before dropping the list entry, then
            // notifies only that position so the other rows keep their views. A position at or
            // past the end is ignored.
            if (position < items.size) {
                items[position].also {
                    HistoryDatabase.getInstance().database.delete(HistoryContract.tableName, HistoryContract.columnTag + " = ?", arrayOf(it.tag))
                }
                items.removeAt(position)
                notifyItemRemoved(position)
            }
        }

        inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnCreateContextMenuListener {
            val titleView: TextView = itemView.findViewById(R.id.titleView) as TextView
            val urlView: TextView = itemView.findViewById(R.id.urlView) as TextView
            val dateView: TextView = itemView.findViewById(R.id.dateView) as TextView
            /**
             * Assigned in onBindViewHolder, before any click can reach onClick.
             */
            lateinit var item: HistoryItem

            init {
                itemView.apply {
                    setOnClickListener(this@HistoryViewHolder)
                    setOnCreateContextMenuListener(this@HistoryViewHolder)
                }
            }

            /**
             * Opens the row's URL in a new tab and then removes this fragment, so the history
             * screen closes once a row is chosen.
             */
            override fun onClick(v: View?) {
                v?.vibrateOnTap()
                val url = item.url
                activity?.sendOpenUrlIntent(url, OpenMode.OPEN_IN_NEW_TAB)
                this@HistoryFragment.removeSelf()
            }

            override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
                if (menu != null) {
                    menu.add(R.string.c_delete)
                            .setOnMenuItemClickListener {
                                // adapterPosition is read when the menu item is clicked, so it
                                // takes into account rows removed after the menu opened.
                                this@HistoryFragment.adapter.removeItem(adapterPosition)
                                true
                            }
                }
            }
        }
    }
}
