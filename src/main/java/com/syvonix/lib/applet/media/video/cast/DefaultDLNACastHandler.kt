/*
 * Implements the whole DLNA casting interface as no-ops that only write a debug trace saying the
 * call had no effect, because the casting library is missing or its class path was changed.
 * DLNACastHandlerHelper returns it when reflection fails, so callers can use any method without
 * checks. Nothing registered here is ever called back, and the getInfo methods never answer their
 * listeners.
 */
package com.syvonix.lib.applet.media.video.cast

import android.content.Context

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNAGetInfoListener
import com.syvonix.lib.applet.media.video.cast.listener.IDLNACastActionCallback
import com.syvonix.lib.applet.media.video.cast.listener.IDLNASubscriptionListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener

internal class DefaultDLNACastHandler : DLNACastHandler {

    private val tag = "DefaultDLNACastHandler"
    /**
     * Every override calls this one message, which leaves out the method name, so the trace does
     * not show which call was made.
     */
    private fun log() {
        FinAppTrace.d(
            tag,
            "此方法无效~~投屏库未导入或者投屏库的类路径被篡改"
        )
    }

    override fun init(context: Context) {
        log()
    }

    override fun release() {
        log()
    }

    override fun bindCastService(context: Context) {
        log()
    }

    override fun unbindCastService(context: Context) {
        log()
    }

    override fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
        log()
    }

    override fun unregisterDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
        log()
    }

    /**
     * Returns at once without searching, so device listeners never see a device, whatever
     * maxSeconds is.
     */
    override fun searchDevice(maxSeconds: Int) {
        log()
    }

    /**
     * The device and video are dropped, so nothing is cast and no action callback fires.
     */
    override fun cast(device: CastMediaDevice, cast: CastVideo) {
        log()
    }

    override fun play() {
        log()
    }

    override fun stop() {
        log()
    }

    override fun pause() {
        log()
    }

    override fun seekTo(position: Long) {
        log()
    }

    override fun setVolume(percent: Int) {
        log()
    }

    override fun setMute(mute: Boolean) {
        log()
    }

    override fun setBrightness(percent: Int) {
        log()
    }

    override fun registerActionCallbacks(vararg callbacks: IDLNACastActionCallback<*>) {
        log()
    }

    override fun unregisterActionCallbacks() {
        log()
    }

    override fun registerSubscriptionListener(listener: IDLNASubscriptionListener) {
        log()
    }

    override fun unregisterSubscriptionListener() {
        log()
    }

    /**
     * A caller that waits for this listener before going on will wait forever, since it is never
     * called.
     */
    override fun getVolumeInfo(device: CastMediaDevice, listener: DLNAGetInfoListener<Int>) {
        log()
    }

    override fun getPositionInfo(
        device: CastMediaDevice,
        listener: DLNAGetInfoListener<CastPositionInfo>
    ) {
        log()
    }

    override fun getTransportInfo(
        device: CastMediaDevice,
        listener: DLNAGetInfoListener<CastTransportState>
    ) {
        log()
    }
}
