package com.syvonix.lib.applet.media.video.gesture

/**
 * Callbacks from the video gesture layer: taps and the phases of the volume, brightness and seek drags.
 */
internal interface GestureListener {
    fun onDoubleTap()
    fun onVolumeStart()
    fun onSingleTap()
    fun onBrightnessEnd()

    fun onVolumeChange(percent: Float)
    fun onBrightnessChange(percent: Float)
    fun onSeekChange(percent: Float)
    fun onVolumeEnd()

    fun onSeekEnd()
    fun onSeekStart()
    fun onBrightnessStart()
}
