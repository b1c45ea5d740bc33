/*
 * Exposes a keyboard's confirm bar and height and dismisses it.
 */
package com.syvonix.lib.applet.input

internal interface KeyboardController {
    val confirmBar: TextAreaConfirmBar
    var keyboardHeight: Int
    fun dismiss()
}
