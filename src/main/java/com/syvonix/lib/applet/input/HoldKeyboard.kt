/*
 * Stores a hold-keyboard flag as a view tag; an unset tag reads as false.
 */
package com.syvonix.lib.applet.input

import android.widget.EditText
import com.syvonix.lib.applet.R

fun EditText.setHoldKeyboard(hold: Boolean) {
    setTag(R.id.fin_applet_hold_keyboard, hold)
}

fun EditText.isHoldKeyboard(): Boolean {
    return getTag(R.id.fin_applet_hold_keyboard) == true
}
