package com.syvonix.lib.applet.media.video.cast.bean

/**
 * The playback state a renderer reports for the cast video.
 */
enum class CastTransportState {
    PLAYING,
    PAUSED_PLAYBACK,
    STOPPED,
    TRANSITIONING,
    NO_MEDIA_PRESENT
}
