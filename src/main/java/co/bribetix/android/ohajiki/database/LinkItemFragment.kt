/*
 * Shows the items of the shared LinkItemDatabase as a grid of icon-and-title cells. A tap fills
 * the link's URL template with the current search keyword and hands the result to the
 * SearchFragment on screen. The adapter holds no list of its own and reads
 * LinkItemDatabase.getInstance().items on every count and bind. The fragment sorts that store in
 * onCreate and clears it in onDestroy. The vertical scroll offset lives in a companion field, is
 * saved in onPause and is replayed after a new view's first layout.
 */
package co.bribetix.android.ohajiki.database

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.getFragmentColorRes
import co.bribetix.android.ohajiki.getScreenSize
import co.bribetix.android.ohajiki.history2.SearchFragment
import co.bribetix.android.ohajiki.navigation.DarknessMode
import co.bribetix.android.ohajiki.navigation.applyTextColor
import co.bribetix.android.ohajiki.navigation.RoundedCornersTransformation
import co.bribetix.android.ohajiki.touch.DragStarter
import co.bribetix.android.ohajiki.touch.ItemStateListener
import co.bribetix.android.ohajiki.touch.ItemTouchAdapter
import kotlinx.android.synthetic.main.fragment_link_item.*

class LinkItemFragment : Fragment(), DragStarter {
    companion object : TaggedFragment<LinkItemFragment> {
        private val fragmentClass = LinkItemFragment::class
        override val tag: String = "FzFycNnaUAjMXR6mDuZcabLi"
        /**
         * This is shared by all instances and starts at 0, so a recreated fragment scrolls back to
         * where the last one was paused.
         */
        private var savedScrollOffset = 0
    }

    private lateinit var adapter: LinkItemAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper
    private val iconSize = dipToPx(50)
    private val transformation = RoundedCornersTransformation(iconSize / 2)

    // Rebinds every visible cell from the shared item list, and does nothing while the fragment is
    // not added.
    private fun refreshList() {
        if (isAdded) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = LinkItemAdapter(this)
        // Sorting before any view exists means the first bind already sees the sorted order.
        LinkItemDatabase.getInstance().sortItems()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater!!.inflate(R.layout.fragment_link_item, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Compares getScreenSize().x with 360 run through dipToPx: at or below it the grid has 2
        // columns, above it 3.
        val columns = if (context.getScreenSize().x <= 360.dipToPx()) 2 else 3

        // Both the wrapper and the grid get black in darkness mode and white otherwise.
        wrapper.run {
            setBackgroundColor(
                if (DarknessMode.enabled) {
                    getFragmentColorRes(R.color.black)
                } else {
                    getFragmentColorRes(R.color.white)
                }
            )
        }

        rv.run {
            setBackgroundColor(
                if (DarknessMode.enabled) {
                    getFragmentColorRes(R.color.black)
                } else {
                    getFragmentColorRes(R.color.white)
                }
            )
        }

        rv.run {
            // Tells the RecyclerView that item changes never change its own size, so it need not
            // relayout itself for them.
            setHasFixedSize(true)

            layoutManager = GridLayoutManager(activity, columns, GridLayoutManager.VERTICAL, false)

            adapter = this@LinkItemFragment.adapter
        }

        // DragSwipeCallback receives the adapter, whose moveItem and dismissItem are the
        // ItemTouchAdapter methods that answer drag and swipe gestures on rv.
        itemTouchHelper = ItemTouchHelper(DragSwipeCallback(adapter)).apply {
            attachToRecyclerView(rv)
        }

        (view as RelativeLayout).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Runs after the first full layout, then removes itself so later layouts do not scroll
            // again. It rebinds the list and posts the scroll, so the scroll happens after the
            // grid has laid out the rebound cells.
            override fun onGlobalLayout() {
                val maxWidth = view.measuredWidth
                val maxHeight = view.measuredHeight

                refreshList()

                rv.apply {
                    post({
                        // scrollBy is relative to the current position, which is the top for a new
                        // view, so adding the saved pixel offset returns to the old position.
                        rv.scrollBy(0, LinkItemFragment.savedScrollOffset)
                    })
                }

                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

        // The offset is in pixels, the same unit that scrollBy takes when it is restored.
        LinkItemFragment.savedScrollOffset = rv.computeVerticalScrollOffset()
    }

    override fun onDestroy() {
        // Empties the shared store when this fragment goes away; the companion scroll offset is
        // kept.
        LinkItemDatabase.getInstance().clearItems()

        super.onDestroy()
    }

    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
    }

    // Because items are read from the store on each call, changes there show only after a notify
    // such as refreshList.
    private inner class LinkItemAdapter(private val dragStartListener: DragStarter) : RecyclerView.Adapter<LinkItemAdapter.LinkItemViewHolder>(), ItemTouchAdapter {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkItemViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_link_item, parent, false)

            return LinkItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: LinkItemViewHolder, position: Int) {
            val linkItem = LinkItemDatabase.getInstance().items[position]
            holder.linkItem = linkItem
            holder.titleView.text = linkItem.title
            // A null bitmap clears the image view, so a reused cell does not keep the previous
            // item's icon.
            holder.iconView.setImageBitmap(linkItem.bitmap)

            holder.titleView.applyTextColor()

            // Only dark mode sets a cell background; light mode leaves the background from the
            // layout.
            if (DarknessMode.enabled) {
                holder.itemView.setBackgroundColor(getFragmentColorRes(R.color.gray2))
            }
        }

        override fun getItemCount(): Int = LinkItemDatabase.getInstance().items.size

        override fun dismissItem(position: Int) {
        }

        override fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
            return true
        }

        private inner class LinkItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, ItemStateListener {
            override fun onClick(v: View) {
                // If the container is empty or holds another fragment type, the safe cast yields
                // null and the tap does nothing.
                val searchFragment = activity?.supportFragmentManager
                    ?.findFragmentById(R.id.fragmentSearchContainer) as? SearchFragment

                if (null != searchFragment) {
                    val url = linkItem.url

                    val query = (searchFragment.view?.findViewById(R.id.searchView) as SearchView).query

                    // A null query gives an empty keyword, which removes every placeholder. For
                    // example, the template "find?q=_Q_&s=_Q_" with the query "cats" becomes
                    // "find?q=cats&s=cats", because replace swaps every occurrence.
                    val keyword = query?.toString() ?: ""
                    // "_Q_" in the link template stands for the search keyword
                    val newUrl = url.replace("_Q_", keyword)

                    searchFragment.run {
                        // searchAndOpen receives both the filled URL and the raw keyword.
                        searchAndOpen(newUrl, keyword)
                    }
                }
            }

            /**
             * onBindViewHolder sets this before the cell can be tapped; reading it before the
             * first bind throws.
             */
            lateinit var linkItem: LinkItem
            val titleView: TextView
            val iconView: ImageView

            init {
                titleView = itemView.findViewById(R.id.titleView) as TextView
                iconView = itemView.findViewById(R.id.iconView) as ImageView

                // The holder is its own click listener, so each tap uses whichever linkItem was
                // bound most recently.
                itemView.setOnClickListener(this)
            }

            override fun onSelected() {
            }

            override fun onCleared() {
            }
        }

    }
}
