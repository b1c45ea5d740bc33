package com.syvonix.lib.applet.model

import android.view.View

/**
 * A WebRTC video the host's WebRTC handler made for the page: its view and where it goes.
 */
class WebRTCVideo(
    val surfaceView: View,
    val params: Params
) {
    data class Params(val position: Position?)

    /**
     * Size and offset in dp.
     */
    data class Position(
        val width: Float,
        val height: Float,
        val left: Float,
        val top: Float
    )
}
