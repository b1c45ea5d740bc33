package com.syvonix.lib.applet.media.video.cast.bean

/**
 * Where the cast video is, and how long it is, in milliseconds.
 */
data class CastPositionInfo(val position: Long, val duration: Long)
