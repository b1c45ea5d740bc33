/*
 * Declares the contract for a host-supplied live pusher view, with the same create, update,
 * destroy and event-handler lifecycle as the player contract. The SDK passes a Callback at
 * creation and gets back the View. It later hands that View to onUpdateLivePusher,
 * onDestroyLivePusher and onCreateEventHandler. Commands flow in through EventHandler, and answers
 * return through INativeView.ICallback.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePusher {
    /**
     * Events the pusher raises to the SDK. Background-music start and completion carry no payload,
     * unlike progress and the other events.
     */
    interface Callback {
        fun onStateChange(params: Map<String, Any>)
        fun onNetStatus(params: Map<String, Any>)
        fun onError(params: Map<String, Any>)
        fun onBgmStart()
        fun onBgmProgress(params: Map<String, Any>)
        fun onBgmComplete()
        fun onAudioVolumeNotify(params: Map<String, Any>)
    }

    fun onCreateLivePusher(
        context: Context,
        params: LivePusherParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    /**
     * params is nullable here, unlike at creation, so an update can arrive with only
     * nativeViewParams.
     */
    fun onUpdateLivePusher(
        context: Context,
        params: LivePusherParams?,
        nativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)

    /**
     * Unlike the player's handler, these methods take data with non-null values, Map<String, Any>.
     */
    interface EventHandler {
        fun livePusherStart(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherStop(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherPause(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherResume(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherSwitchCamera(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherToggleTorch(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherSnapshot(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherPlayBGM(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherStopBGM(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherPauseBGM(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherResumeBGM(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherSetMICVolume(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherSetBGMVolume(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherStartPreview(data: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherStopPreview(data: Map<String, Any>, callback: INativeView.ICallback)
    }

    fun onCreateEventHandler(
        context: Context,
        nativeViewId: String,
        view: View
    ): EventHandler
}
