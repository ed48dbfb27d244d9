/*
 * Lists every circle-button action with a numeric code, a title string, an icon string, an
 * icon-font index and an icon size. Related actions sit on adjacent codes, for example SEARCH at
 * 10020 and IN_PAGE_SEARCH at 10021, and all codes shown here are distinct. font turns the stored
 * index back into an IconFont. loadTypeface then builds the matching Typeface from the app assets,
 * using the file name held in that font's string resource.
 */
package co.bribetix.android.ohajiki.circle

import android.content.Context
import android.graphics.Typeface
import android.support.annotation.StringRes

import co.bribetix.android.ohajiki.IconFont
import co.bribetix.android.ohajiki.R

/**
 * iconRes is a string resource, not a drawable. It is shown with the typeface that loadTypeface
 * returns for fontType. iconSize defaults to 24F when an entry does not give one.
 */
enum class ActionType(
        val code: Int,
        @StringRes val titleRes: Int,
        @StringRes val iconRes: Int,
        val fontType: Int,
        val iconSize: Float = 24F
) {
    /**
     * NONE, with code 0, is the action that a new CircleButtonView starts with.
     */
    NONE(0,
            R.string.action_empty,
            R.string.fa_question,
            IconFont.FONTAWESOME.index),
    ALL(1,
            R.string.action_all,
            R.string.fa_navicon,
            IconFont.FONTAWESOME.index),
    SEARCH(10020,
            R.string.action_search,
            R.string.fa_search,
            IconFont.FONTAWESOME.index),
    IN_PAGE_SEARCH(10021,
            R.string.action_in_page_search,
            R.string.fa_search,
            IconFont.FONTAWESOME.index),
    BOOKMARK(10030,
            R.string.action_bookmark,
            R.string.fa_book,
            IconFont.FONTAWESOME.index),
    ADD_BOOKMARK(10031,
            R.string.action_add_bookmark,
            R.string.fa_star,
            IconFont.FONTAWESOME.index),
    HISTORY(10040,
            R.string.action_history,
            R.string.fa_history,
            IconFont.FONTAWESOME.index),
    /**
     * TAB is one of the two entries, along with CURRENT_URL, that use the MATERIAL_DESIGN_ICONIC
     * font instead of FONTAWESOME.
     */
    TAB(10050,
            R.string.action_tab,
            R.string.za_tab,
            IconFont.MATERIAL_DESIGN_ICONIC.index),
    GO_BACK(10080,
            R.string.action_go_back,
            R.string.fa_arrow_left,
            IconFont.FONTAWESOME.index),
    GO_FORWARD(10081,
            R.string.action_go_forward,
            R.string.fa_arrow_right,
            IconFont.FONTAWESOME.index),
    RELOAD(10090,
            R.string.action_reload,
            R.string.fa_rotate_right,
            IconFont.FONTAWESOME.index),
    CLOSE(10091,
            R.string.action_close,
            R.string.fa_trash,
            IconFont.FONTAWESOME.index),
    SHARE(10110,
            R.string.action_share,
            R.string.fa_share,
            IconFont.FONTAWESOME.index),
    OPEN_IN_OTHER_BROWSER(10111,
            R.string.action_open_in_other_browser,
            R.string.fa_chrome,
            IconFont.FONTAWESOME.index),
    QR_SCAN(10120,
            R.string.action_qr_scan,
            R.string.fa_qrcode,
            IconFont.FONTAWESOME.index),
    EXTRACT_IMAGE(10130,
            R.string.action_extract_image,
            R.string.fa_image,
            IconFont.FONTAWESOME.index),
    SETTINGS(10200,
            R.string.action_settings,
            R.string.fa_gear,
            IconFont.FONTAWESOME.index),
    TOGGLE_DARKNESS_MODE(10440,
            R.string.action_toggle_darkness_mode,
            R.string.fa_moon_o,
            IconFont.FONTAWESOME.index),
    SIMPLE_VIEW(10441,
            R.string.action_simple_view,
            R.string.fa_square_o,
            IconFont.FONTAWESOME.index),
    /**
     * CURRENT_URL is the only entry that overrides the icon size, to 36F. Every other entry uses
     * 24F.
     */
    CURRENT_URL(10540,
            R.string.action_current_url,
            R.string.za_http,
            IconFont.MATERIAL_DESIGN_ICONIC.index,
            36F
    );

    /**
     * The font is looked up again on each access by a linear search. first() throws
     * NoSuchElementException if no IconFont has a matching index.
     */
    val font: IconFont get() = IconFont.values().first {
        it.index == fontType
    }

    /**
     * Each call reads the font file from assets and builds a new Typeface. Nothing is cached here.
     */
    fun loadTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, context.getString(font.fontNameRes))
    }
}
