/*
 * Base input-display settings shared by subclasses, which pass real values or take placeholder
 * defaults.
 */
package com.syvonix.lib.applet.model

abstract class ShowParams(
    val adjustPosition: Boolean,
    val cursor: Int,
    val data: String,
    val defaultValue: String,
    val holdKeyboard: Boolean,
    val inputId: Long?,
    val maxLength: Int,
    val placeholder: String,
    val placeholderStyle: PlaceholderStyle,
    val selectionEnd: Int? = -1,
    val selectionStart: Int = -1,
    val style: Style
) {
    /**
     * Fills every field with -1, empty string or false; inputId becomes -1L, not null.
     */
    constructor() : this(
        false,
        -1,
        "",
        "",
        false,
        -1L,
        -1,
        "",
        PlaceholderStyle(-1.0f, "", ""),
        -1,
        -1,
        Style(-1.0f, -1.0f, -1.0f, -1.0f, "", -1.0f, "", "", "", -1.0f, "")
    )
}
