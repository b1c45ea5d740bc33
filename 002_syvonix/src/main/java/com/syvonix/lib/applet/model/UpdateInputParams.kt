package com.syvonix.lib.applet.model

/**
 * Only inputId is non-nullable; every other field here may be null.
 */
data class UpdateInputParams(
    val value: String?,
    val type: String?,
    val placeholderStyle: PlaceholderStyle?,
    val inputId: Long,
    val confirmType:String?,
    val confirmHold:Boolean?,
    val holdKeyboard:Boolean?,
    val adjustPosition:Boolean?,
    val password:Boolean?,
    val style:Style?,
    val cursor:Int?,
    val webviewId: Int?
)
