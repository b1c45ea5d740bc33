/*
 * Carries the settings for one input, keyed by inputId; the overridden fields fulfil UpdateParams.
 */
package com.syvonix.lib.applet.model

/**
 * Every field except inputId is nullable, yet none has a default, so each must be passed, null
 * included.
 */
data class UpdateInputParams(
    override val value: String?,
    val type: String?,
    override val placeholderStyle: PlaceholderStyle?,
    override val inputId: Long,
    val confirmType:String?,
    val confirmHold:Boolean?,
    override val holdKeyboard:Boolean?,
    override val adjustPosition:Boolean?,
    val password:Boolean?,
    override val style:Style?,
    override val cursor:Int?,
    val webviewId: Int?
) : UpdateParams
