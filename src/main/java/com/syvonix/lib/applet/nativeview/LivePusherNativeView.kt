/*
 * Bridges an applet's live-pusher native view to an ILivePusher implementation created by
 * reflection from the class name the container registers under "live-pusher". onCreateView runs
 * first: it builds the implementation, the view and the event handler, and the update, destroy and
 * task calls then reuse these through two nullable fields. Applet tasks are dispatched by event
 * name to the handler, and pusher events come back through LivePusherCallback to the event channel
 * under fixed names. Raw params become LivePusherParams by serializing them to JSON with gSon and
 * parsing the result back.
 */
package com.syvonix.lib.applet.nativeview

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

/**
 * live-pusher 原生实现
 */
class LivePusherNativeView : INativeView {

    /**
     * Assigned only in onCreateView when a class name is registered; while it is null, update and
     * destroy calls do nothing.
     */
    private var livePusher: ILivePusher? = null
    /**
     * Obtained from the implementation for the created view; every native-view task goes through
     * it.
     */
    private var eventHandler: ILivePusher.EventHandler? = null

    /**
     * Outgoing event names, one for each ILivePusher.Callback method, sent through the event
     * channel to the applet side.
     */
    companion object {
        private const val EVENT_LIVE_PUSHER_STATECHANGE = "live_pusher_statechange"
        private const val EVENT_LIVE_PUSHER_NETSTATUS = "live_pusher_netstatus"
        private const val EVENT_LIVE_PUSHER_ERROR = "live_pusher_error"
        private const val EVENT_LIVE_PUSHER_BGMSTART = "live_pusher_bgmstart"
        private const val EVENT_LIVE_PUSHER_BGMPROGRESS = "live_pusher_bgmprogress"
        private const val EVENT_LIVE_PUSHER_BGMCOMPLETE = "live_pusher_bgmcomplete"
        private const val EVENT_LIVE_PUSHER_AUDIOVOLUMENOTIFY = "live_pusher_audiovolumenotify"
    }

    /**
     * Only this method assigns livePusher and eventHandler, so it must run before the other
     * overrides can have any effect.
     */
    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // 从容器配置中查找 live-pusher 的实现类名并反射创建
        val nativeMap = (context as FinAppHomeActivity).finAppletContainer.getInnerRegisterNativeViews()
        // A null map or a missing key gives null and leads to the placeholder path; a non-null
        // value that is not a String throws on this cast.
        val clazz = nativeMap?.get("live-pusher") as String?
        if (clazz != null) {
            // Reflection needs a public no-argument constructor; a class that does not implement
            // ILivePusher fails the cast here.
            livePusher = Class.forName(clazz).newInstance() as ILivePusher
        }
        // A local copy gives a stable reference for the null-safe calls below, since the property
        // is a mutable var.
        val livePusher = this.livePusher
        // Without a configured implementation this returns a bare View placeholder, and
        // eventHandler stays null, so later updates, destroys and tasks do nothing.
        val nativeView = livePusher?.onCreateLivePusher(
                context,
                gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java),
                params,
                LivePusherCallback(eventChannel)
        ) ?: View(context)
        // The handler is bound to this nativeViewId and to the view just returned, so it must be
        // created after that view.
        eventHandler = livePusher?.onCreateEventHandler(context, params.nativeViewId, nativeView)
        return nativeView
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        // Null or empty params are passed on as null rather than converted, so an update that
        // carries an empty map reaches onUpdateLivePusher with null LivePusherParams.
        livePusher?.onUpdateLivePusher(
                context,
                if (params.params.isNullOrEmpty()) {
                    null
                } else {
                    // The JSON round trip maps the loose param entries by name onto
                    // LivePusherParams fields.
                    gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java)
                },
                params,
                view)
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        // Neither field is cleared here, so this instance still holds the implementation and the
        // handler after destroy.
        livePusher?.onDestroyLivePusher(context, nativeViewId, view)
    }

    /**
     * Each known name passes the raw task data and the callback to the matching handler method;
     * when eventHandler is null, the safe call skips the task and the callback is never invoked.
     */
    override fun onInvokeNativeViewTask(
            context: Context,
            invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
            nativeView: View,
            callback: INativeView.ICallback) {
        // Unknown event names fall through silently, and the callback is not invoked for them.
        when (invokeNativeViewTaskParams.eventName) {
            "livePusherSwitchCamera" -> eventHandler?.livePusherSwitchCamera(invokeNativeViewTaskParams.data, callback)
            "livePusherSnapshot" -> eventHandler?.livePusherSnapshot(invokeNativeViewTaskParams.data, callback)
            "livePusherStop" -> eventHandler?.livePusherStop(invokeNativeViewTaskParams.data, callback)
            "livePusherPlayBGM" -> eventHandler?.livePusherPlayBGM(invokeNativeViewTaskParams.data, callback)
            "livePusherStartPreview" -> eventHandler?.livePusherStartPreview(invokeNativeViewTaskParams.data, callback)
            "livePusherStart" -> eventHandler?.livePusherStart(invokeNativeViewTaskParams.data, callback)
            "livePusherPause" -> eventHandler?.livePusherPause(invokeNativeViewTaskParams.data, callback)
            "livePusherStopBGM" -> eventHandler?.livePusherStopBGM(invokeNativeViewTaskParams.data, callback)
            "livePusherSetMICVolume" -> eventHandler?.livePusherSetMICVolume(invokeNativeViewTaskParams.data, callback)
            "livePusherToggleTorch" -> eventHandler?.livePusherToggleTorch(invokeNativeViewTaskParams.data, callback)
            "livePusherResume" -> eventHandler?.livePusherResume(invokeNativeViewTaskParams.data, callback)
            "livePusherSetBGMVolume" -> eventHandler?.livePusherSetBGMVolume(invokeNativeViewTaskParams.data, callback)
            "livePusherResumeBGM" -> eventHandler?.livePusherResumeBGM(invokeNativeViewTaskParams.data, callback)
            "livePusherPauseBGM" -> eventHandler?.livePusherPauseBGM(invokeNativeViewTaskParams.data, callback)
            "livePusherStopPreview" -> eventHandler?.livePusherStopPreview(invokeNativeViewTaskParams.data, callback)
            else -> {
            }
        }
    }

    /**
     * Maps each pusher callback onto a fixed event name; BGM start and complete carry an empty
     * map.
     */
    private class LivePusherCallback(private val eventChannel: INativeView.EventChannel)
        : ILivePusher.Callback {

        /**
         * State, net-status, error, BGM-progress and volume callbacks pass the implementation's
         * map on to the channel as received.
         */
        override fun onStateChange(params: Map<String, Any>) {
            eventChannel.send(EVENT_LIVE_PUSHER_STATECHANGE, params)
        }

        override fun onNetStatus(params: Map<String, Any>) {
            eventChannel.send(EVENT_LIVE_PUSHER_NETSTATUS, params)
        }

        override fun onError(params: Map<String, Any>) {
            eventChannel.send(EVENT_LIVE_PUSHER_ERROR, params)
        }

        override fun onBgmStart() {
            eventChannel.send(EVENT_LIVE_PUSHER_BGMSTART, mapOf<String, Any>())
        }

        override fun onBgmProgress(params: Map<String, Any>) {
            eventChannel.send(EVENT_LIVE_PUSHER_BGMPROGRESS, params)
        }

        override fun onBgmComplete() {
            eventChannel.send(EVENT_LIVE_PUSHER_BGMCOMPLETE, mapOf<String, Any>())
        }

        override fun onAudioVolumeNotify(params: Map<String, Any>) {
            eventChannel.send(EVENT_LIVE_PUSHER_AUDIOVOLUMENOTIFY, params)
        }
    }

}
