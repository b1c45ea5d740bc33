package com.syvonix.lib.applet.media.video.cast.bean

/**
 * A media renderer found on the local network that a video can be cast to.
 */
data class CastMediaDevice(val id: String, val name: String)
