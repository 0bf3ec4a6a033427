/*
 * Converts ASCII digits to Persian digits and resets text views to the platform's default
 * typeface. The setEnglishFont overloads each build a NORMAL-style typeface from Typeface.DEFAULT.
 * The vararg overload builds it once and shares it across all the views.
 */
package com.brivalix.utils

import android.graphics.Typeface
import android.widget.EditText
import android.widget.TextView

object FontUtils {

    /**
     * Each replace scans the whole string, and non-digit characters pass through unchanged, so
     * "12:05" becomes "۱۲:۰۵".
     */
    fun toPersian(numeric: String): String =
        numeric
            .replace("0", "۰")
            .replace("1", "۱")
            .replace("2", "۲")
            .replace("3", "۳")
            .replace("4", "۴")
            .replace("5", "۵")
            .replace("6", "۶")
            .replace("7", "۷")
            .replace("8", "۸")
            .replace("9", "۹")

    fun setEnglishFont(editText: EditText) {
        editText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    fun setEnglishFont(textView: TextView) {
        textView.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    /**
     * A call with exactly one EditText resolves to the non-vararg overload above, so this one
     * handles calls with zero or several views.
     */
    fun setEnglishFont(vararg editTexts: EditText) {
        val typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        editTexts.forEach { it.typeface = typeface }
    }
}
