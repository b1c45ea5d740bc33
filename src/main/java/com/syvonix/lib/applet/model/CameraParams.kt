/*
 * Immutable value holding one camera's settings together with its on-screen position and the id of
 * the webview it belongs to.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

data class CameraParams(
        val cameraId: String,
        val mode: String,
        val resolution: String,
        val devicePosition: String,
        val flash: String,
        val frameSize: String,
        val position: Position,
        val webviewId: Int
) {

    /**
     * Exact, case-sensitive match, so any other mode string, including an empty one, gives false.
     */
    fun isScanCodeMode() = "scanCode" == mode
}
