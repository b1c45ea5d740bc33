package com.syvonix.lib.applet.media.video.cast.bean

/**
 * The video handed to a renderer: its address, title and length in milliseconds.
 */
data class CastVideo(val url: String, val title: String?, val duration: Long)
