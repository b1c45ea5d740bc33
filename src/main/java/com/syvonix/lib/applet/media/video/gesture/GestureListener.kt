package com.syvonix.lib.applet.media.video.gesture

/**
 * Callbacks from the video gesture layer: taps, level changes and drag or seek phases.
 */
internal interface GestureListener {
    fun onSingleTap()
    fun onDoubleTap()
    fun onTouchEnd()
    fun onLongPress()

    fun onBrightnessChange(percent: Float)
    fun onVolumeChange(percent: Float)
    fun onSeekChange(percent: Float)
    fun onGestureReset()

    fun onDragStart()
    fun onSeekStart()
    fun onDragEnd()
}
