package com.syvonix.lib.applet.model

/**
 * The hint's look, read from the "placeholderStyle" of the input and textarea params.
 */
data class PlaceholderStyle(
    val fontSize:Float,
    val fontWeight:String,
    val color:String
)
