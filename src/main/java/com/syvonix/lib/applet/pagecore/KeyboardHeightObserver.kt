package com.syvonix.lib.applet.pagecore

/**
 * Told by KeyboardHeightProvider when the soft keyboard's height or the screen orientation
 * changes. Heights are in pixels, 0 when the keyboard is hidden.
 */
interface KeyboardHeightObserver {

    fun onKeyboardHeightChanged(height: Int, orientation: Int, keyboardShown: Boolean)

    /**
     * Called before any keyboard update for the new orientation. Observers that do not care keep
     * this empty default.
     */
    fun onOrientationChanged(oldOrientation: Int, newOrientation: Int) {
    }
}
