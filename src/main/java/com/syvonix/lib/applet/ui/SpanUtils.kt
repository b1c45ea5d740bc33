/*
 * Appends text with a span to a spannable builder.
 */
package com.syvonix.lib.applet.ui

import android.text.SpannableStringBuilder

object SpanUtils {

    /**
     * Appends [text] to [builder] with [span] over it.
     */
    @JvmStatic
    fun appendSpan(builder: SpannableStringBuilder, text: CharSequence, span: Any, flags: Int): SpannableStringBuilder {
        // The length before appending marks where the span starts: "ab" plus "cd" gives a span
        // from 2 to 4.
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, flags)
        return builder
    }
}
