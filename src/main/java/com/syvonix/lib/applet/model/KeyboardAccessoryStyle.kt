package com.syvonix.lib.applet.model

/**
 * The style of the keyboard accessory view: its width and height in dp.
 */
data class KeyboardAccessoryStyle(
    val width: Float?,
    val height: Float?
)
