package com.syvonix.lib.applet.media.video.cast.listener

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/**
 * Told when a device search finds a renderer or loses one.
 */
interface OnCastMediaDeviceRegistryListener {
    fun onDeviceAdded(device: CastMediaDevice)

    fun onDeviceRemoved(device: CastMediaDevice)
}
