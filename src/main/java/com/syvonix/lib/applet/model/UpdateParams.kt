package com.syvonix.lib.applet.model

/**
 * What an input's and a textarea's update params have in common.
 */
interface UpdateParams {
    val inputId: Long
    val value: String?
    val placeholderStyle: PlaceholderStyle?
    val style: Style?
    val adjustPosition: Boolean?
    val holdKeyboard: Boolean?
    val cursor: Int?
        get() = null
}
