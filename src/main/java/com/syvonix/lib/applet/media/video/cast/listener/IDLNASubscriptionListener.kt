package com.syvonix.lib.applet.media.video.cast.listener

import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState

/**
 * Told when the renderer the video is cast to changes its playback state.
 */
interface IDLNASubscriptionListener {
    fun onTransportStateChanged(state: CastTransportState)
}
