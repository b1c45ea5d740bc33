/*
 * Stand-in for the camera capture library's options (no usable artifact is served by Maven
 * Central): what the next capture screen records and where it stores it.
 */
package com.syvonix.lib.applet.thirdparty.capture.camera.options

import android.app.Activity

class CaptureOptions private constructor() {

    /**
     * "IMAGE" or "VIDEO".
     */
    var captureType: String = "IMAGE"
    var maxCount: Int = 1
    var enableSave: Boolean = false
    var storedDirPath: String? = null

    /**
     * Longest video, in milliseconds; 0 for no limit.
     */
    var maxDuration: Int = 0
    var useFrontCamera: Boolean = false

    /**
     * Makes these the options the next capture screen reads.
     */
    fun prepare(activity: Activity) {
        current = this
    }

    companion object {

        @Volatile
        var current: CaptureOptions = CaptureOptions()
            private set

        @JvmStatic
        fun of(activity: Activity): CaptureOptions = CaptureOptions()
    }
}
