/*
 * View extensions that choose light or dark cell colours from the global DarknessMode.enabled
 * flag.
 */
package co.bribetix.android.ohajiki.navigation

import android.view.View
import android.widget.TextView
import co.bribetix.android.ohajiki.R
import co.bribetix.android.ohajiki.getColorFromResource

fun TextView.applyTextColor() {
  val colorId = if (DarknessMode.enabled) R.color.cell_text_dark else R.color.cell_text_light
  setTextColor(context.getColorFromResource(colorId))
}

fun View.applyBackground(active: Boolean) {
  // The dark check comes first; active selects the even-row colour and inactive the odd-row one,
  // so dark and inactive gives cell_odd_dark.
  val colorId = when {
    DarknessMode.enabled && active -> R.color.cell_even_dark
    DarknessMode.enabled -> R.color.cell_odd_dark
    active -> R.color.cell_even_light
    else -> R.color.cell_odd_light
  }
  setBackgroundColor(context.getColorFromResource(colorId))
}
