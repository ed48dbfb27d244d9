/*
 * Orders strings by where the query first appears in them, earliest match first.
 */
package co.bribetix.android.ohajiki.history2

import java.util.Comparator

class QueryPositionComparator(private val query: String) : Comparator<String> {
    override fun compare(lhs: String, rhs: String): Int =
        compareValues(lhs.indexOf(query), rhs.indexOf(query))
}
