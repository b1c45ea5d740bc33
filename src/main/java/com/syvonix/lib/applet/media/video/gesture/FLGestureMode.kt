package com.syvonix.lib.applet.media.video.gesture

/**
 * Marks an Int that holds the gesture mode of the video's touch handling.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class FLGestureMode
