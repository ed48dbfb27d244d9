/*
 * Input filter that drops carriage returns and line feeds from inserted text and keeps every other
 * character, with one shared instance held in the companion object.
 */
package co.bribetix.android.ohajiki

import android.text.InputFilter
import android.text.Spanned

class NewlineStrippingFilter: InputFilter {
    companion object {
        val newlineFilterInstance = NewlineStrippingFilter()
    }

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        var filteredStringBuilder = ""
        // Only source from start to end is scanned; for "a\nb" with start 0 and end 3 the result
        // is "ab", length 2 rather than 3, so it replaces the insert.
        for (i in start until end) {
            val currentChar = (source!![i]).toString()
            // A "\r\n" pair is removed one character at a time.
            if ((currentChar != "\r") && (currentChar != "\n")) {
                filteredStringBuilder += currentChar
            }
        }
        // Null keeps the source as it is, spans and all, when nothing was stripped.
        return if (filteredStringBuilder.length == end - start) null else filteredStringBuilder
    }
}
