/*
 * Shows a full-screen dialog that lists the compact actions from ActionLists in a vertical
 * RecyclerView and hands the tapped action's code back to the target fragment under resultKey.
 * onCreateDialog builds the window and sizes the list to 80% of the display height. It then
 * attaches a one-shot layout listener that scrolls the list by the offset remembered in the
 * companion object. onPause records the current offset there, so it is shared by every instance in
 * the process and the next picker reopens where the last one was left. A tap on a row returns that
 * row's item and then dismisses the dialog, so the caller must set a target fragment before
 * showing it.
 */
package co.bribetix.android.ohajiki.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.circle.ActionLists
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.generateUuid
import co.bribetix.android.ohajiki.navigation.applyBackground
import co.bribetix.android.ohajiki.navigation.applyTextColor
import co.bribetix.android.ohajiki.vibrateOnTap

class ItemPickerDialog : DialogFragment() {
    companion object {
        /**
         * Public so the target fragment can read the chosen action's code from the result intent
         * using the same key.
         */
        val resultKey = String.generateUuid()
        private val argsKey = String.generateUuid()

        /**
         * Companion fields outlive any single dialog, so these values carry over from one opened
         * picker to the next.
         */
        private var selectedIndex = -1
        private var scrollOffset = 0

        fun getSelectedIndex(): Int {
            return selectedIndex
        }

        fun setSelectedIndex(newOffset: Int) {
            selectedIndex = newOffset
        }

        fun getScrollOffset(): Int {
            return scrollOffset
        }

        /**
         * Delivers the result by calling the target fragment's onActivityResult directly with the
         * request code given to setTargetFragment. The call throws if no target fragment was set.
         */
        fun returnItem(itemPickerDialog: ItemPickerDialog, item: ActionType) {
            itemPickerDialog.apply {
                val intent = Intent()
                intent.putExtra(resultKey, item.code)
                targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            }
        }
    }

    private var cache: HashMap<Any, Any>? = null

    private lateinit var adapter: ItemAdapter
    private lateinit var wrapper: RelativeLayout
    private lateinit var rv: RecyclerView
    /**
     * Loaded once per instance; adapter positions index straight into this list.
     */
    private var items = ActionLists.getCompactActions()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Window features must be requested before setContentView, so the title removal and
        // fullscreen flags are set first.
        val dialog = Dialog(activity, R.style.dialog85)
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val view = View.inflate(dialog.context, R.layout.dialog_simple_recycler_view, null)
        dialog.setContentView(view)

        // The display size is read only to cap the list's height.
        val wm = dialog.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)

        wrapper = view as RelativeLayout
        rv = view.findViewById<RecyclerView>(R.id.rv)

        rv.apply {
            setHasFixedSize(true)
            // For example, on a display 1920 px tall the list gets (1920 * 0.8).toInt() = 1536 px;
            // the inflated layout params are edited in place before the first layout pass.
            layoutParams.height = (size.y.toFloat() * 0.8).toInt()
            layoutManager = LinearLayoutManager(this@ItemPickerDialog.activity, LinearLayoutManager.VERTICAL, false)

            // The fragment field and the RecyclerView's own adapter property share a name, so the
            // qualified receiver separates them: this line stores the new adapter in the fragment,
            // and the next line assigns it to the list.
            this@ItemPickerDialog.adapter = this@ItemPickerDialog.ItemAdapter()
            adapter = this@ItemPickerDialog.adapter
        }

        // A scroll made before layout would have no effect because the list has no measured size
        // yet.
        wrapper.viewTreeObserver.addOnGlobalLayoutListener(ScrollOnLayoutListener(wrapper, this, dialog))

        return dialog
    }

    // Restores the saved scroll position once the list has been laid out.
    class ScrollOnLayoutListener(private val layout: RelativeLayout,
                                 private val fragment: ItemPickerDialog,
                                 private val dialog: Dialog)
        : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The scroll is posted so that it runs after the current layout pass. The listener then
         * removes itself, so later layout passes don't apply the offset again.
         */
        override fun onGlobalLayout() {
            val width = layout.measuredWidth
            val height = layout.measuredHeight
            fragment.rv.post({
                // scrollOffset here is the companion's field, set by onPause of an earlier
                // instance.
                fragment.rv.scrollBy(0, scrollOffset)
            })

            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Kept across instances so the next dialog opens at the same position.
        scrollOffset = rv.computeVerticalScrollOffset()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cache?.clear()
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(this@ItemPickerDialog.activity)

            val view = inflater.inflate(R.layout.item_edit_circle_button, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ItemViewHolder?)?.apply {
                item = items[position]
                iconView.text = this@ItemPickerDialog.getString(item.iconRes)
                iconView.textSize = item.iconSize
                iconView.typeface = item.loadTypeface(this@ItemPickerDialog.activity)
                titleView.text = this@ItemPickerDialog.getString(item.titleRes)
                titleView.applyTextColor()
                iconView.applyTextColor()
                // Even and odd positions get different backgrounds; rows 0, 2 and 4 share one
                // look.
                itemView.applyBackground(adapterPosition % 2 == 0)
            }
        }

        override fun getItemCount(): Int = items.size

        private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val iconView = itemView.findViewById<TextView>(R.id.iconView)
            val titleView = itemView.findViewById<TextView>(R.id.titleTextView)

            /**
             * Reassigned on every bind, so after a view is recycled a click returns the action
             * currently shown, not the one first bound.
             */
            lateinit var item: ActionType

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * The result is sent before dismiss, while the target fragment reference is still read
             * from this fragment.
             */
            override fun onClick(view: View?) {
                view?.let { it.vibrateOnTap() }
                returnItem(this@ItemPickerDialog, item)
                this@ItemPickerDialog.dismiss()
            }
        }
    }
}
