/*
 * Read-only holder for keyboard display options, with data-class equality and copy.
 */
package com.syvonix.lib.applet.model

/**
 * Only selectionStart and selectionEnd have defaults (-1); nullable inputId must still be passed
 * explicitly.
 */
data class ShowKeyboardParams(
    val type: String,
    val maxLength: Int,
    val password: Boolean,
    val style: Style,
    val data: String,
    val placeholder: String,
    val placeholderStyle: PlaceholderStyle,
    val confirmHold: Boolean,
    val confirmType: String,
    val adjustPosition: Boolean,

    val holdKeyboard: Boolean,
    val defaultValue: String,
    val cursor: Int,
    val selectionStart: Int = -1,
    val selectionEnd: Int = -1,

    val inputId: Long?
)
