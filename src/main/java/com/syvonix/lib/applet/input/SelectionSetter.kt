/*
 * Applies a requested caret or selection to an EditText, clamped so that neither end exceeds
 * cursor, which is the length of the default text. A start of exactly -1 falls back to the
 * legacyMode position.
 */
package com.syvonix.lib.applet.input

import android.widget.EditText

internal class SelectionSetter(
        private val start: Int,
        private val end: Int,
        private val editText: EditText,
        private val cursor: Int,
        private val legacyMode: Int,
) : Runnable {

    /**
     * Example with cursor 5: start 1 and end 3 select from 1 to 3; start 1 and end 9 select from 1
     * to 5. A start of -1 with legacyMode 2 puts the caret at 2, and with legacyMode 7 at 0. A
     * start of 8 with end 3 puts the caret at 3.
     */
    override fun run() {
        if (start < -1) {
            if (end < -1) {
                editText.setSelection(cursor)
            } else if (end < 0) {
                editText.setSelection(cursor)
            } else if (end > cursor) {
                editText.setSelection(cursor)
            } else {
                editText.setSelection(end)
            }
        } else if (start < 0) {
            if (legacyMode < -1) {
                editText.setSelection(cursor)
            } else if (legacyMode < 0) {
                editText.setSelection(cursor)
            } else if (legacyMode > cursor) {
                editText.setSelection(0)
            } else {
                editText.setSelection(legacyMode)
            }
        } else if (start > cursor) {
            if (end < -1) {
                editText.setSelection(cursor)
            } else if (end < 0) {
                editText.setSelection(cursor)
            } else if (end > cursor) {
                editText.setSelection(cursor)
            } else {
                editText.setSelection(end)
            }
        } else {
            if (end < -1) {
                editText.setSelection(start, cursor)
            } else if (end < 0) {
                editText.setSelection(start, cursor)
            } else if (end > cursor) {
                editText.setSelection(start, cursor)
            } else {
                editText.setSelection(start, end)
            }
        }
    }
}
