package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A host-registered native component shown in a page: it creates, updates and destroys its View,
 * sends its events through the EventChannel and answers tasks through the ICallback.
 */
interface INativeView {

    interface EventChannel {
        fun send(eventName: String, detail: Map<String, Any>)
    }

    interface ICallback {
        fun onSuccess(data: Map<String, Any>)
        fun onFail(data: Map<String, Any>)
    }

    fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: EventChannel): View

    fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View)

    fun onDestroyView(context: Context, nativeViewId: String, view: View)

    fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: ICallback
    )
}
