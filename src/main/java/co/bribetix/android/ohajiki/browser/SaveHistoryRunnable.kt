/*
 * Records a page visit on the main thread. It finds the tab by tag, stores the URL as the tab's
 * last URL and refreshes its preview. It then writes a history row with a fresh random id and the
 * tab's title. An unknown tag skips all of this.
 */
package co.bribetix.android.ohajiki.browser

import java.util.UUID

import co.bribetix.android.ohajiki.history.HistoryContract
import co.bribetix.android.ohajiki.history.HistoryDatabase
import co.bribetix.android.ohajiki.history.HistoryItem

internal class SaveHistoryRunnable(private val action: PostHistoryAction) : Runnable {
    override fun run() {
        action.bridge.fragment.findTabByTag(action.tag)?.let {
            it.lastURL = action.url
            action.bridge.fragment.updatePreview(it)
            val database = HistoryDatabase.getInstance()
            val item = HistoryItem(UUID.randomUUID().toString(), it.title, action.url)
            // Drop the same page recorded within the last ten minutes before inserting it again
            // (toContentValues keeps the date under columnThumbnail)
            database.database.delete(
                    HistoryContract.tableName,
                    "${HistoryContract.columnThumbnail} > ${item.date.time - 600000L} AND ${HistoryContract.columnTitle} = ? AND ${HistoryContract.columnUrl} = ?",
                    arrayOf(item.title, item.url))
            // The delete runs first so the new row is not removed with the duplicates. For
            // example, at an item time of 1,000,000 ms, matching rows later than 400,000 ms are
            // dropped.
            database.database.insert(HistoryContract.tableName, null, HistoryDatabase.toContentValues(item))
        }
    }
}
