/*
 * Declares the contract a host implements to supply a live player view. The SDK creates the view
 * with parameters and a Callback, updates it in place, destroys it, and drives it through an
 * EventHandler built for that same view. Callback carries events from the player outward, while
 * EventHandler takes commands inward and answers through INativeView.ICallback.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePlayer {
    /**
     * Passed in by the caller of onCreateLivePlayer. The player reports state, full-screen,
     * network and volume changes through it.
     */
    interface Callback {
        fun onStateChange(params: Map<String, Any>)
        fun onFullScreenChange(params: Map<String, Any>)
        fun onNetStatus(params: Map<String, Any>)
        fun onAudioVolumeNotify(params: Map<String, Any>)

        /**
         * 进入小窗模式时回调
         */
        fun onEnterPictureInPicture()

        /**
         * 退出小窗模式时回调
         */
        fun onLeavePictureInPicture()
    }

    fun onCreateLivePlayer(
        context: Context,
        params: LivePlayerParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    /**
     * params is nullable, so an update can carry only new view placement in nativeViewParams and
     * no player settings.
     */
    fun onUpdateLivePlayer(
        context: Context,
        params: LivePlayerParams?,
        nativeViewParams: ShowNativeViewParams, view: View
    )

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)

    interface EventHandler {
        fun liveplayerSnapshot(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerRequestFullScreen(data: Map<String, Any?>, callback: INativeView.ICallback)

        /**
         * 退出小窗模式
         */
        fun livePlayerExitPictureInPicture(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePlayerExitFullScreen(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerPause(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePlayerPlay(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerResume(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerStop(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePlayerMute(data: Map<String, Any?>, callback: INativeView.ICallback)
    }

    /**
     * Takes the View returned from onCreateLivePlayer, so the view must be created first.
     */
    fun onCreateEventHandler(
        context: Context,
        nativeViewId: String,
        view: View
    ): EventHandler
}
