package com.syvonix.lib.applet.model

/**
 * Position and size of a native view in dp; a field left out of the params is null.
 */
data class NativeViewStyle(
    val width: Float?,
    val height: Float?,
    val top: Float?,
    val left: Float?
)
