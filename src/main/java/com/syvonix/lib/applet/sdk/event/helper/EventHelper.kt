package com.syvonix.lib.applet.sdk.event.helper

import android.app.Activity
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import java.lang.ref.WeakReference

/**
 * Carries the applet's component events (native map, WebRTC, ...) to the receiver that serves
 * them, with the event's signed key. The receiver answers through the event's FinEventHandler;
 * an event no receiver serves is answered with an error message.
 */
object EventHelper {

    /**
     * Serves one kind of component event and answers through the handler, if any.
     */
    interface EventReceiver {
        fun onEvent(activity: Activity?, event: String, params: Any?, callbackId: String?, key: String, handler: FinEventHandler?)
    }

    private var activityRef: WeakReference<Activity>? = null

    private val receivers = mutableMapOf<String, EventReceiver>()

    @JvmStatic
    fun register(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    @JvmStatic
    fun addReceiver(event: String, receiver: EventReceiver) {
        receivers[event] = receiver
    }

    @JvmStatic
    fun clear() {
        activityRef = null
    }

    @JvmStatic
    fun release() {
        clear()
    }

    @JvmStatic
    fun dispatch(event: String, params: Any?, callbackId: String?, key: String) {
        dispatch(event, params, callbackId, null, key)
    }

    @JvmStatic
    fun dispatch(event: String, params: Any?, callbackId: String?, handler: FinEventHandler?, key: String) {
        val receiver = receivers[event]
        if (receiver == null) {
            handler?.invoke(event, callbackId, "no receiver for $event")
            return
        }
        receiver.onEvent(activityRef?.get(), event, params, callbackId, key, handler)
    }

    @JvmStatic
    fun receiveEvent(event: String, params: Any?, callbackId: String?, handler: FinEventHandler?, key: String) {
        dispatch(event, params, callbackId, handler, key)
    }
}
