/*
 * Lays out the cast operations in groups. Setup and teardown come first: init, release, bind and
 * unbind. Then come device discovery through a registry listener and searchDevice, handing a video
 * to a chosen device, and transport and level controls. Results arrive in three ways: outcomes of
 * actions go to the registered action callbacks, state changes go to the subscription listener,
 * and single queries answer through the listener passed with them. The two unregister calls that
 * take no argument cannot pick one entry among several registered.
 */
package com.syvonix.lib.applet.media.video.cast

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNAGetInfoListener
import com.syvonix.lib.applet.media.video.cast.listener.IDLNACastActionCallback
import com.syvonix.lib.applet.media.video.cast.listener.IDLNASubscriptionListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener

/**
 * Casting a video to a DLNA renderer: finding devices, handing one a video and controlling its
 * playback. A cast library supplies it through AbsFinDLNACastHandlerFactory; without one,
 * DefaultDLNACastHandler stands in.
 */
interface DLNACastHandler {
    fun init(context: Context)
    fun release()
    fun bindCastService(context: Context)
    fun unbindCastService(context: Context)
    /**
     * Found and lost renderers reach this listener, and those are the devices that cast and the
     * queries take.
     */
    fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener)
    fun unregisterDeviceListener(listener: OnCastMediaDeviceRegistryListener)
    fun searchDevice(maxSeconds: Int)
    /**
     * The device is given with each cast and each query, but play, pause, stop, seek and the level
     * calls take none.
     */
    fun cast(device: CastMediaDevice, cast: CastVideo)
    fun play()
    fun stop()
    fun pause()
    fun seekTo(position: Long)
    fun setVolume(percent: Int)
    fun setMute(mute: Boolean)
    fun setBrightness(percent: Int)
    /**
     * The callbacks are typed by their own result, so several kinds can be registered in one call.
     */
    fun registerActionCallbacks(vararg callbacks: IDLNACastActionCallback<*>)
    fun unregisterActionCallbacks()
    fun registerSubscriptionListener(listener: IDLNASubscriptionListener)
    fun unregisterSubscriptionListener()
    fun getVolumeInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<Int>)
    fun getPositionInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<CastPositionInfo>)
    fun getTransportInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<CastTransportState>)
}
