/*
 * Input filter that removes every character Kotlin counts as whitespace from inserted text, with
 * one shared instance held in the companion object.
 */
package co.bribetix.android.ohajiki

import android.text.InputFilter
import android.text.Spanned

class WhitespaceStrippingFilter: InputFilter {
    companion object {
        val whitespaceFilterInstance = WhitespaceStrippingFilter()
    }

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        var filteredStringBuilder = ""
        // For " a b" from 0 to 4 the result "ab" is shorter than 4 and is returned, while "ab"
        // keeps its length and gives null.
        for (i in start until end) {
            val currentChar = (source!![i])
            // Kotlin's Unicode check also catches tabs, line breaks and non-breaking spaces.
            if (!currentChar.isWhitespace()) {
                filteredStringBuilder += currentChar.toString()
            }
        }
        // Null keeps the source as it is, spans and all, when nothing was stripped.
        return if (filteredStringBuilder.length == end - start) null else filteredStringBuilder
    }
}
