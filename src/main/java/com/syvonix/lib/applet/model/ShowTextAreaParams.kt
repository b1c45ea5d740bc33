/*
 * Holds the settings for showing a text area: a length limit, styles, initial and default text,
 * placeholder, keyboard and layout flags, the cursor, and a selection range whose two bounds
 * default to -1 when not passed.
 */
package com.syvonix.lib.applet.model

data class ShowTextAreaParams(
    val maxLength: Int,
    val style: Style,
    val data: String,
    val placeholder: String,
    val placeholderStyle: PlaceholderStyle,
    val adjustPosition: Boolean,
    val holdKeyboard: Boolean,
    val disableDefaultPadding: Boolean,
    val fixed: Boolean,
    val showConfirmBar: Boolean,
    val autoHeight: Boolean,
    val defaultValue: String,
    val cursor: Int,
    val selectionStart: Int = -1,
    val selectionEnd: Int = -1,
    val inputId: Long?
)
