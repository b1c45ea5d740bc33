/*
 * Keeps a hold-keyboard flag in an EditText tag; only a stored true reads as held.
 */
package com.syvonix.lib.applet.input.keyboard

import android.widget.EditText

import com.syvonix.uniplugins_mopsdk.R

fun EditText.setHoldKeyboard(hold: Boolean) {
    setTag(R.id.fin_applet_hold_keyboard, hold)
}

fun EditText.isHoldKeyboard(): Boolean {
    return getTag(R.id.fin_applet_hold_keyboard) == true
}
