/*
 * Groups one element's size, position, font, colors, margin and alignment as immutable values
 * compared by content.
 */
package com.syvonix.lib.applet.model

/**
 * Only the four corner radii have defaults; they fall back to 0f but still accept null.
 */
data class Style(
    val width:Float,
    val height:Float,
    val left:Float,
    val top:Float,
    val fontFamily:String,
    val fontSize:Float,
    val fontWeight:String,
    val color:String,
    val backgroundColor:String,
    val marginBottom:Float,
    val textAlign:String,
    val borderTopLeftRadius: Float?=0f,
    val borderTopRightRadius: Float?=0f,
    val borderBottomLeftRadius: Float?=0f,
    val borderBottomRightRadius: Float?=0f

)
