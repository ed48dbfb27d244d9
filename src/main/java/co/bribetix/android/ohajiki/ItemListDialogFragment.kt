/*
 * Shows a dialog with FLAG_FULLSCREEN set, holding a title text and a vertical list of strings,
 * and reports the tapped row's index to the target fragment. Items and title live in the
 * companion, so the caller sets them before showing the dialog and every instance shares them. A
 * tap delivers an Intent carrying the position under resultKey through the target's
 * onActivityResult with RESULT_OK, then dismisses the dialog. The divider decoration places lines
 * differently depending on whether the title is empty.
 */
package co.bribetix.android.ohajiki

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

class ItemListDialogFragment : DialogFragment() {

    /**
     * Holds the inflated root once onCreateDialog has run, and is null before that.
     */
    private var rootLayout: RelativeLayout? = null
    private lateinit var adapter: ItemAdapter

    companion object {
        /**
         * Both keys are computed once, when the companion is first used, so a receiver must read
         * resultKey from here and not from a copied literal.
         */
        private val argumentKey = String.generateUuid()
        val resultKey = String.generateUuid()
        /**
         * These are shared by all instances and read by the adapter at bind time, so set items and
         * title before showing the dialog.
         */
        var items: List<String> = listOf()
        var title: String = ""
        /**
         * Requires a target fragment set through setTargetFragment. The target receives its own
         * request code, RESULT_OK and the position stored under resultKey.
         */
        fun sendResult(fragment: ItemListDialogFragment, position: Int) {
            val intent = Intent()
            intent.putExtra(resultKey, position)
            fragment.targetFragment.onActivityResult(fragment.targetRequestCode, Activity.RESULT_OK, intent)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity as Context
        val dialog: Dialog = Dialog(context, R.style.dialog85)
        // requestFeature must come before setContentView, because Android throws if it is called
        // after content has been set.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val v = View.inflate(dialog.context, R.layout.dialog_top_text_with_recycler_view, null)
        dialog.setContentView(v)
        // The layout's root must be a RelativeLayout, or this cast throws ClassCastException.
        rootLayout = v as RelativeLayout
        val recyclerView = v.findViewById<RecyclerView>(R.id.rv)
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        this.adapter = ItemAdapter()
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(DividerItemDecoration(dialog.context))
        // An empty title leaves the header text blank and also switches the divider layout used by
        // the decoration.
        v.findViewById<TextView>(R.id.textView).setText(title)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val textView = itemView.findViewById<TextView>(R.id.textView)
        var itemText: String? = null

        /**
         * adapterPosition is the row's index in items at the moment of the tap. The result is sent
         * first, then the dialog is dismissed.
         */
        override fun onClick(v: View?) {
            v?.vibrateOnTap()
            sendResult(this@ItemListDialogFragment, adapterPosition)
            this@ItemListDialogFragment.dismiss()
        }

        init {
            itemView.setOnClickListener(this)
        }

    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ItemViewHolder {
            val mInflater: LayoutInflater = LayoutInflater.from(activity)
            val itemView = mInflater.inflate(R.layout.item_simple_text, group, false)
            return ItemViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Reads the shared items list directly, so position must stay within the size that
            // getItemCount reported.
            val item = items[position]
            holder?.itemText = item
            holder?.textView?.setText(item)
        }

        override fun getItemCount(): Int {
            return items.size
        }

    }

    private inner class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

        private val divider: Drawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.line_divider)

        /**
         * onDraw runs before the children are drawn, so the dividers sit under the item content.
         * childCount counts only attached child views, not all items.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            parent?.let { parentNotNull ->
                c?.let { canvasNotNull ->

                    val left = dipToPx(0)
                    // The dividers span the parent's width, inset by dipToPx(0) on each side.
                    val right = parentNotNull.width - dipToPx(0)

                    val childCount = parentNotNull.childCount

                    // Without a title, one divider goes under each child except the last, so four
                    // visible children get lines below children 0, 1 and 2.
                    if (title == "") {
                        (0 until childCount - 1).forEach {
                            val child = parentNotNull.getChildAt(it)

                            val params = child.layoutParams as RecyclerView.LayoutParams

                            // The line starts below the child's bottom margin, and its thickness
                            // is the drawable's intrinsic height.
                            val top = child.bottom + params.bottomMargin
                            val bottom = top + divider.intrinsicHeight

                            divider.setBounds(left, top, right, bottom)
                            divider.draw(canvasNotNull)
                        }
                    } else {
                        (0 until childCount).forEach {
                            // With a title, every child gets a line along its top edge, so four
                            // children give four lines, and the first one separates the list from
                            // the header.
                            val child = parentNotNull.getChildAt(it)
                            val params = child.layoutParams as RecyclerView.LayoutParams
                            val top = child.top
                            val bottom = top + divider.intrinsicHeight
                            divider.setBounds(left, top, right, bottom)
                            divider.draw(canvasNotNull)
                        }
                    }

                }
            }
        }

    }

}
