@file:JvmName("PlayerOptionsFlags")

package com.syvonix.lib.applet.model

/**
 * Whether the player pauses when the applet opens a native page; off unless set.
 */
fun PlayerOptions.autoPauseIfOpenNative(): Boolean = autoPauseIfOpenNative == true

/**
 * Whether a double tap plays and pauses; off unless set.
 */
fun PlayerOptions.isPlayGestureEnable(): Boolean = enablePlayGesture == true
