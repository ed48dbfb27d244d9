/*
 * Builds its buttons in code each time refreshActions runs: it lays out
 * AppSettings.getActionList() in rows from the bottom up and, outside edit mode, adds the node
 * button. expanded and editMode together decide, through updateExpanded, whether the grid is
 * shown. Touches go from each button's ButtonTouchHandler to onButtonTouched, which toggles the
 * grid, opens ItemPickerDialog for a slot, or runs an action. Both dialogs report back through
 * onActivityResult, told apart by the request codes. A slot edit saves the changed list to
 * AppSettings and rebuilds the buttons.
 */
package co.bribetix.android.ohajiki.circle

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.TextViewCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.bribetix.android.ohajiki.Alignment
import co.bribetix.android.ohajiki.AnalyticsManager
import co.bribetix.android.ohajiki.AppSettings
import co.bribetix.android.ohajiki.IconFont
import co.bribetix.android.ohajiki.ItemListDialogFragment
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.TaggedFragment
import co.bribetix.android.ohajiki.circleButtonMenuPref
import co.bribetix.android.ohajiki.circleButtonPref
import co.bribetix.android.ohajiki.dialog.ItemPickerDialog
import co.bribetix.android.ohajiki.dipToPx
import co.bribetix.android.ohajiki.keyName
import co.bribetix.android.ohajiki.tab.TabDimens
import co.bribetix.android.ohajiki.vibrateOnTap

/**
 * The circle buttons. On the main screen a node button at the saved position opens the saved
 * actions above it; touching one runs its callback. In edit mode every slot is shown and touching
 * one picks a new action for it.
 */
class CircleButtonsFragment : Fragment() {

    /**
     * The two request codes tell the action-list and slot-picker results apart in
     * onActivityResult. editModeKey keeps editMode across recreation.
     */
    companion object : TaggedFragment<CircleButtonsFragment> {
        override val tag = "d1Z68PoxEoJ8s5yPWAFi74Ac"
        private const val editModeKey = "q39zHPHHXQPg4QFTbRJNcPSq"
        private const val requestCodeAll = 7101
        private const val requestCodeEdit = 7102
    }

    /**
     * Set by the host before use; an action without a callback does nothing.
     */
    var actionCallbacks: Map<ActionType, () -> Any?> = mapOf()

    /**
     * In edit mode every slot stays open and a touch picks a new action for the slot.
     */
    var editMode = false

    /**
     * Toggled by the node button and cleared by resetCircles. It only matters outside edit mode.
     */
    private var expanded = false

    /**
     * Caches one Typeface per IconFont, so each font is loaded once per fragment instance.
     */
    private val typefaces = HashMap<IconFont, Typeface>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved value overrides whatever the host set before recreation. The current value is
        // kept when the key is absent.
        savedInstanceState?.let { editMode = it.getBoolean(editModeKey, editMode) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_circle_buttons, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshActions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(editModeKey, editMode)
    }

    /**
     * Rebuilds the buttons from the saved actions and the saved position.
     */
    fun refreshActions() {
        // Does nothing before the view exists; onViewCreated makes the first call.
        val root = view ?: return
        val grid = root.findViewById<LinearLayout>(R.id.circlesGrid)
        val nodeWrapper = root.findViewById<LinearLayout>(R.id.nodeWrapper)
        // Both containers are cleared so that repeated calls do not duplicate buttons.
        grid.removeAllViews()
        nodeWrapper.removeAllViews()

        val gravity = when (AppSettings.getAlignment()) {
            Alignment.LEFT.alignmentValue -> Gravity.LEFT
            Alignment.RIGHT.alignmentValue -> Gravity.RIGHT
            else -> Gravity.CENTER_HORIZONTAL
        }
        val cellWidth = 64.dipToPx()
        // Each slot is 64 dp wide. On a 1080 px screen at density 3, that is 192 px per slot, so 5
        // columns. Math.max keeps at least one column, which also keeps the index % columns below
        // from dividing by zero.
        val columns = Math.max(1, resources.displayMetrics.widthPixels / cellWidth)

        // The first slots go in the row nearest the node, so rows are added bottom-up.
        val actions = AppSettings.getActionList()
        var row: LinearLayout? = null
        // Each new row is inserted at index 0, above the earlier ones. With 7 actions and 5
        // columns, slots 0 to 4 fill the bottom row and slots 5 and 6 the row above it.
        actions.forEachIndexed { index, action ->
            if (index % columns == 0) {
                row = LinearLayout(context).also {
                    it.orientation = LinearLayout.HORIZONTAL
                    it.gravity = gravity
                    grid.addView(it, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            }
            // row is never null here, because index 0 always creates the first row.
            row?.addView(createCell(index, action))
        }

        nodeWrapper.gravity = gravity
        if (editMode) {
            nodeWrapper.visibility = View.GONE
        } else {
            // On the main screen the buttons sit above the tab bar at the bottom.
            root.findViewById<View>(R.id.circlesWrapper).setPadding(0, 0, 0, TabDimens.iconSize + 8.dipToPx())
            nodeWrapper.visibility = View.VISIBLE
            // The node only toggles expanded; its background shows whether the grid is open.
            val node = CircleButtonView(context).also {
                it.node = true
                it.text = getString(R.string.fa_navicon)
                it.textView.typeface = loadTypeface(IconFont.FONTAWESOME)
                it.textView.setTextColor(Color.WHITE)
                it.touchEventHandler = ButtonTouchHandler(it)
                it.layoutParams = LinearLayout.LayoutParams(it.diameter, it.diameter).apply {
                    setMargins(2.dipToPx(), 2.dipToPx(), 2.dipToPx(), 2.dipToPx())
                }
            }
            nodeWrapper.addView(node)
        }
        // Applies the current open or closed state to the freshly built views.
        updateExpanded()
    }

    /**
     * Closes the open buttons. Edit mode keeps them open.
     */
    fun resetCircles() {
        expanded = false
        updateExpanded()
    }

    private fun updateExpanded() {
        val root = view ?: return
        // In edit mode nodeWrapper has no children, so only the grid's visibility changes.
        val open = editMode || expanded
        root.findViewById<View>(R.id.circlesGrid).visibility = if (open) View.VISIBLE else View.GONE
        root.findViewById<LinearLayout>(R.id.nodeWrapper).let { wrapper ->
            (0 until wrapper.childCount).forEach {
                (wrapper.getChildAt(it) as CircleButtonView).imageView.setBackgroundResource(
                        if (open) R.drawable.shape_circle_button1 else R.drawable.shape_circle_button)
            }
        }
    }

    // One slot: the circle with the action's icon and its title below it.
    private fun createCell(index: Int, action: ActionType): View {
        val cell = LinearLayout(context)
        cell.orientation = LinearLayout.VERTICAL
        cell.gravity = Gravity.CENTER_HORIZONTAL
        cell.layoutParams = LinearLayout.LayoutParams(64.dipToPx(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val button = CircleButtonView(context).also {
            // The tag holds the slot index, which onButtonTouched hands to ItemPickerDialog so the
            // result can replace that slot.
            it.tag = index
            it.action = action
            it.text = getString(action.iconRes)
            it.textView.typeface = loadTypeface(action.font)
            it.textView.setTextColor(Color.WHITE)
            it.textView.maxLines = 1
            // Shrinks the icon between 8 sp and the action's iconSize in 1 sp steps so that it
            // fits on one line.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(it.textView,
                    8, action.iconSize.toInt(), 1, TypedValue.COMPLEX_UNIT_SP)
            it.contentDescription = getString(action.titleRes)
            it.touchEventHandler = ButtonTouchHandler(it)
            if (action == ActionType.NONE) {
                it.imageView.setBackgroundResource(R.drawable.shape_circle_button_inactive1)
            }
            it.layoutParams = LinearLayout.LayoutParams(it.diameter, it.diameter).apply {
                setMargins(0, 2.dipToPx(), 0, 0)
            }
        }
        cell.addView(button)

        val title = TextView(context)
        title.text = getString(action.titleRes)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        title.setTextColor(Color.WHITE)
        title.setShadowLayer(2f, 0f, 0f, Color.BLACK)
        title.maxLines = 1
        title.gravity = Gravity.CENTER_HORIZONTAL
        cell.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // An empty slot keeps its place on the main screen but shows nothing there.
        if (action == ActionType.NONE && !editMode) {
            // INVISIBLE rather than GONE, so the other slots keep their positions.
            cell.visibility = View.INVISIBLE
        }
        return cell
    }

    private fun loadTypeface(font: IconFont): Typeface = typefaces.getOrPut(font) { font.loadTypeface(context) }

    /**
     * Reacts on touch down, not on release: it vibrates first and then dispatches the touch.
     */
    private inner class ButtonTouchHandler(private val button: CircleButtonView) : CircleButtonView.TouchEventHandler() {
        override fun onTouchDown(point: PointF) {
            button.vibrateOnTap()
            onButtonTouched(button)
        }
    }

    /**
     * The node is checked first. A NONE slot outside edit mode is ignored. Any other action first
     * closes the grid and then runs.
     */
    private fun onButtonTouched(button: CircleButtonView) {
        when {
            button.node -> {
                expanded = !expanded
                updateExpanded()
            }
            editMode -> {
                // The slot index is passed through ItemPickerDialog's companion and read back in
                // onActivityResult, so it must stay set until the picker returns.
                ItemPickerDialog.setSelectedIndex(button.tag)
                ItemPickerDialog().also {
                    it.setTargetFragment(this, requestCodeEdit)
                    it.show(fragmentManager, null)
                }
            }
            button.action == ActionType.NONE -> Unit
            else -> {
                resetCircles()
                runAction(button.action)
            }
        }
    }

    /**
     * ALL opens a list of the compact actions. The chosen list position is mapped back through the
     * same getCompactActions() order, so that order must not change while the dialog is open. Any
     * other action runs its entry in actionCallbacks, and nothing happens when it has none.
     */
    private fun runAction(action: ActionType) {
        if (action == ActionType.ALL) {
            ItemListDialogFragment.items = ActionLists.getCompactActions().map { getString(it.titleRes) }
            ItemListDialogFragment.title = getString(R.string.action_all)
            ItemListDialogFragment().also {
                it.setTargetFragment(this, requestCodeAll)
                it.show(fragmentManager, null)
            }
        } else {
            actionCallbacks[action]?.invoke()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled dialog or a result without data goes to the default handling.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        when (requestCode) {
            requestCodeAll -> {
                // A missing position defaults to -1, and getOrNull then returns null, so nothing
                // runs. A valid position is logged under circleButtonMenuPref and then run.
                val position = data.getIntExtra(ItemListDialogFragment.resultKey, -1)
                ActionLists.getCompactActions().getOrNull(position)?.let { action ->
                    AnalyticsManager.getAnalytics().logEvent(circleButtonMenuPref, Bundle().apply {
                        putString(keyName, action.code.toString())
                    })
                    runAction(action)
                }
            }
            requestCodeEdit -> {
                // A missing code or an unknown code both fall back to NONE, which empties the
                // slot.
                val code = data.getIntExtra(ItemPickerDialog.resultKey, ActionType.NONE.code)
                val action = ActionType.values().find { it.code == code } ?: ActionType.NONE
                val index = ItemPickerDialog.getSelectedIndex()
                val actions = AppSettings.getActionList().toMutableList()
                // An index outside the saved list leaves the settings unchanged. Otherwise the
                // list is saved, the choice is logged under circleButtonPref, and the buttons are
                // rebuilt.
                if (index in actions.indices) {
                    actions[index] = action
                    AppSettings.setActionList(actions)
                    AnalyticsManager.getAnalytics().logEvent(circleButtonPref, Bundle().apply {
                        putString(keyName, action.code.toString())
                    })
                    refreshActions()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
