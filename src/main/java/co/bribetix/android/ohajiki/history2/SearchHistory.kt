/*
 * One past search: its query text and when it was made.
 */
package co.bribetix.android.ohajiki.history2

import java.util.Date

data class SearchHistory(val query: String, val date: Date) {
    private constructor() : this("", Date())
}
