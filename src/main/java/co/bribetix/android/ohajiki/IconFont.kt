/*
 * Maps each icon font to an index and to a string resource naming its asset file, and loads that
 * asset as a Typeface on request.
 */
package co.bribetix.android.ohajiki

import android.content.Context
import android.graphics.Typeface

enum class IconFont(val index:Int, val fontNameRes:Int) {
    FONTAWESOME(0, R.string.font_fontawesome),
    MATERIAL_DESIGN_ICONIC(1, R.string.font_material_design_iconic);

    fun loadTypeface(context: Context) : Typeface {
        val typeface = Typeface.createFromAsset(context.assets, context.getString(fontNameRes))
        return typeface
    }
}
