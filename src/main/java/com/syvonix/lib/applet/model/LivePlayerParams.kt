/*
 * Holds a live player's settings as one immutable value; as a data class, it gets equality,
 * hashing and copy() from all thirteen fields.
 */
package com.syvonix.lib.applet.model

data class LivePlayerParams(
    val src: String,
    val mode: String,
    val autoplay: Boolean,
    val muted: Boolean,
    val orientation: String,
    val objectFit: String,
    val backgroundMute: Boolean,
    val minCache: Double,
    val maxCache: Double,
    val soundMode: String,
    val autoPauseIfNavigate: Boolean,
    val autoPauseIfOpenNative: Boolean,
    val pictureInPictureMode: String,
)
