/*
 * Keyboard options; inherited input fields keep the no-argument base defaults.
 */
package com.syvonix.lib.applet.model

data class ShowKeyboardParams(
    val confirmHold: Boolean,
    val confirmType: String,
    val password: Boolean,
    val type: String
) : ShowParams()
