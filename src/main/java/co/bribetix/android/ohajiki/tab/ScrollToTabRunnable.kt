/*
 * Scrolls the tab bar by thumbnailSize * index minus the current offset, so tab index ends at
 * offset thumbnailSize * index; smooth is fixed true.
 */
package co.bribetix.android.ohajiki.tab

import co.bribetix.android.ohajiki.tab.TabDimens.thumbnailSize

class ScrollToTabRunnable(
    private val index: Int,
    private val fragment: TabFragment
) : Runnable {
    private val smooth = true

    override fun run() {
        val scrollX =
            fragment.getRecyclerView().computeHorizontalScrollOffset()
        if (smooth) {
            fragment.getRecyclerView().smoothScrollBy(
                thumbnailSize * index - scrollX, 0
            )
        } else {
            fragment.getRecyclerView().scrollBy(
                thumbnailSize * index - scrollX, 0
            )
        }
    }
}
