/*
 * Embeds a live stream player in the applet's native-view layer through an implementation that is
 * instantiated by reflection from the container's registry. onCreateView creates the player, its
 * view and an event handler bound to nativeViewId and that view. Updates and destruction go to the
 * player, and named tasks go to the handler. LivePlayerCallback relays player events back to the
 * applet through the event channel. If no class is registered under "live-player", a blank View is
 * returned and every later call is silently ignored.
 */
package com.syvonix.lib.applet.nativeview

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePlayerNativeView : INativeView {

    /**
     * Assigned only in onCreateView when a class name is registered. Null means update, destroy
     * and all tasks do nothing.
     */
    private var livePlayer: ILivePlayer? = null
    private var eventHandler: ILivePlayer.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // The live player implementation is instantiated from the class name registered under "live-player".
        val className = (context as FinAppHomeActivity).finAppletContainer.getInnerRegisterNativeViews()?.get("live-player") as String?
        if (null != className) {
            // Needs an accessible no-argument constructor. A missing class, or one that does not
            // implement ILivePlayer, throws at this point.
            livePlayer = Class.forName(className).newInstance() as ILivePlayer
        }
        val view = livePlayer?.let {
            // Gson round trip: params.params is serialized to JSON and deserialized as
            // LivePlayerParams, keeping only the fields whose names match.
            val livePlayerParams = gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java)
            it.onCreateLivePlayer(context, livePlayerParams, params, LivePlayerCallback(eventChannel))
        } ?: View(context)
        // The handler is built against the view returned just above. With no player loaded, this
        // is null and every task is dropped.
        eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePlayer?.let {
            // Null or empty params arrive at the player as null instead of a parsed
            // LivePlayerParams; the whole ShowNativeViewParams is still forwarded.
            val livePlayerParams = if (params.params.isNullOrEmpty()) null else gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java)
            it.onUpdateLivePlayer(context, livePlayerParams, params, view)
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePlayer?.onDestroyLivePlayer(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Names must match exactly, including case, and the set mixes "liveplayer" and
        // "livePlayer" prefixes, so "livePlayerPause" would not match. Any other name, or a null
        // handler, returns without invoking callback.
        when (invokeNativeViewTaskParams.eventName) {
            "livePlayerExitPictureInPicture" -> eventHandler?.livePlayerExitPictureInPicture(invokeNativeViewTaskParams.data, callback)
            "liveplayerPause" -> eventHandler?.liveplayerPause(invokeNativeViewTaskParams.data, callback)
            "liveplayerSnapshot" -> eventHandler?.liveplayerSnapshot(invokeNativeViewTaskParams.data, callback)
            "liveplayerStop" -> eventHandler?.liveplayerStop(invokeNativeViewTaskParams.data, callback)
            "livePlayerExitFullScreen" -> eventHandler?.livePlayerExitFullScreen(invokeNativeViewTaskParams.data, callback)
            "liveplayerResume" -> eventHandler?.liveplayerResume(invokeNativeViewTaskParams.data, callback)
            "livePlayerMute" -> eventHandler?.livePlayerMute(invokeNativeViewTaskParams.data, callback)
            "livePlayerPlay" -> eventHandler?.livePlayerPlay(invokeNativeViewTaskParams.data, callback)
            "liveplayerRequestFullScreen" -> eventHandler?.liveplayerRequestFullScreen(invokeNativeViewTaskParams.data, callback)
        }
    }

    /**
     * Relays each player event under a fixed channel event name. Entering and leaving
     * picture-in-picture send an empty map.
     */
    class LivePlayerCallback(private val channel: INativeView.EventChannel) : ILivePlayer.Callback {

        override fun onStateChange(params: Map<String, Any>) {
            channel.send("live_player_statechange", params)
        }

        override fun onFullScreenChange(params: Map<String, Any>) {
            channel.send("live_player_fullscreenchange", params)
        }

        override fun onNetStatus(params: Map<String, Any>) {
            channel.send("live_player_netstatus", params)
        }

        override fun onAudioVolumeNotify(params: Map<String, Any>) {
            channel.send("live_player_audiovolumenotify", params)
        }

        override fun onEnterPictureInPicture() {
            channel.send("live_player_enterpictureinpicture", emptyMap())
        }

        override fun onLeavePictureInPicture() {
            channel.send("live_player_leavepictureinpicture", emptyMap())
        }

    }

}
