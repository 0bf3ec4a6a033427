/*
 * Fills TextViews and ExpandableTextViews only when there is something to show, and otherwise sets
 * them to GONE. The overloads that take a template first go through formatIfNotEmpty, which
 * returns null for empty text or non-positive numbers. The null then reaches the plain setter,
 * which hides the view.
 */
package com.brivalix.utils

import android.view.View
import android.widget.TextView

import com.ms.square.android.expandabletextview.ExpandableTextView

object TextUtils {

    fun setValueOrHideView(textView: TextView, text: String?) {
        // GONE, not INVISIBLE, so the hidden view takes up no layout space.
        if (text.isNullOrEmpty()) textView.visibility = View.GONE
        else {
            // Visibility is set back to VISIBLE each time, so a view hidden earlier reappears once
            // a value comes in.
            textView.visibility = View.VISIBLE
            textView.text = text
        }
    }

    fun setValueOrHideView(textView: TextView, template: String, text: String?) {
        setValueOrHideView(textView, formatIfNotEmpty(template, text))
    }

    fun setValueOrHideView(textView: TextView, template: String, number: Long) {
        setValueOrHideView(textView, formatIfNotEmpty(template, number))
    }

    fun setValueOrHideView(textView: ExpandableTextView, text: String?) {
        if (text.isNullOrEmpty()) textView.visibility = View.GONE
        else {
            textView.visibility = View.VISIBLE
            textView.text = text
        }
    }

    fun setValueOrHideView(textView: ExpandableTextView, template: String, value: String) {
        setValueOrHideView(textView, formatIfNotEmpty(template, value))
    }

    fun formatIfNotEmpty(template: String, text: String?): String? {
        return if (text.isNullOrEmpty()) null
        else String.format(template, text)
    }

    fun formatIfNotEmpty(template: String, number: Long): String? {
        // Zero and negative numbers count as empty, so a count of 0 hides the view.
        return if (number > 0L) String.format(template, number)
        else null
    }
}
