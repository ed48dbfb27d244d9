/*
 * Holds two fixed orderings of ActionType for laying out circle buttons. The default list has 17
 * entries and includes ALL. The compact list has 18 entries: it drops ALL, adds SIMPLE_VIEW and
 * ADD_BOOKMARK, and reorders the rest. For example, GO_FORWARD is second in the compact list but
 * fourth in the default one.
 */
package co.bribetix.android.ohajiki.circle

object ActionLists {
    /**
     * List position is what sets the order of the buttons, so reordering entries here changes the
     * layout, not only the contents.
     */
    private val DEFAULT_ACTIONS = listOf(
            ActionType.GO_BACK,
            ActionType.SEARCH,
            ActionType.BOOKMARK,
            ActionType.GO_FORWARD,
            ActionType.RELOAD,
            ActionType.SETTINGS,
            ActionType.TAB,
            ActionType.SHARE,
            ActionType.HISTORY,
            ActionType.CLOSE,
            ActionType.IN_PAGE_SEARCH,
            ActionType.QR_SCAN,
            ActionType.CURRENT_URL,
            ActionType.ALL,
            ActionType.TOGGLE_DARKNESS_MODE,
            ActionType.EXTRACT_IMAGE,
            ActionType.OPEN_IN_OTHER_BROWSER
    )

    private val COMPACT_ACTIONS = listOf(
            ActionType.GO_BACK,
            ActionType.GO_FORWARD,
            ActionType.SEARCH,
            ActionType.BOOKMARK,
            ActionType.RELOAD,
            ActionType.SETTINGS,
            ActionType.CURRENT_URL,
            ActionType.SHARE,
            ActionType.HISTORY,
            ActionType.TAB,
            ActionType.CLOSE,
            ActionType.IN_PAGE_SEARCH,
            ActionType.QR_SCAN,
            ActionType.EXTRACT_IMAGE,
            ActionType.TOGGLE_DARKNESS_MODE,
            ActionType.SIMPLE_VIEW,
            ActionType.ADD_BOOKMARK,
            ActionType.OPEN_IN_OTHER_BROWSER
    )

    /**
     * Each call returns the same shared list instance, and callers see it only through the
     * read-only List interface.
     */
    fun getDefaultActions() = DEFAULT_ACTIONS

    fun getCompactActions() = COMPACT_ACTIONS
}
