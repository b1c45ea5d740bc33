/*
 * Contract for an input page that follows keyboard height, shows, updates, clears and hides the
 * keyboard, forwards string events, and takes lifecycle calls.
 */
package com.syvonix.lib.applet.input

import com.syvonix.lib.applet.pagecore.KeyboardHeightObserver

internal interface EditorPage : KeyboardHeightObserver {
    val inputTime: Long

    val selectionRange: Pair<Int, Int>?
    fun showKeyboard(params: String)

    fun updateInput(params: String?, callbackId: String?)

    fun sendEvent(event: String?, data: String?)
    fun sendKeyboardEvent(event: String?, data: String?)

    fun notifyKeyboardEvent(event: String?, data: String?)

    fun clearInput()
    fun hideKeyboard()

    var editText: TextAreaEditText

    fun onResume()
    fun onPause()
    fun onDestroy()
}
