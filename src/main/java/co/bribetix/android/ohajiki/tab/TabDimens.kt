/*
 * Fixed icon and thumbnail sizes, converted from dip to pixels.
 */
package co.bribetix.android.ohajiki.tab

import co.bribetix.android.ohajiki.dipToPx

object TabDimens {
    val iconSize = 42.dipToPx()

    val thumbnailSize = 64.dipToPx()
}
