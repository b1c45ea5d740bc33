/*
 * Contract through which the SDK hands camera work to the host. onCreateCamera returns the View
 * and receives the Callback the camera reports through. Later calls get a View back, with new view
 * parameters for an update or the native view id for destroy and event handling. Each EventHandler
 * task takes a data map and answers through INativeView.ICallback.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * Host-supplied camera component: creates, updates and destroys its View, and returns an
 * EventHandler for the camera tasks on it.
 */
interface ICamera {

    /**
     * onInitDone and onScanCode carry a map of details; onStop and onError carry nothing.
     */
    interface Callback {
        fun onStop()
        fun onError()
        fun onInitDone(params: Map<String, Any>)
        fun onScanCode(params: Map<String, Any>)
    }

    fun onCreateCamera(
        context: Context,
        params: CameraParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    /**
     * params is nullable here, unlike in onCreateCamera, so an update may bring new
     * nativeViewParams without new camera settings.
     */
    fun onUpdateCamera(
        context: Context,
        params: CameraParams?,
        nativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)

    interface EventHandler {
        fun setCameraZoom(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun cameraFrameListenerStart(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun takeCameraPhoto(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun startCameraRecord(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun cameraFrameListenerStop(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun stopCameraRecord(data: Map<String, Any?>, callback: INativeView.ICallback)
    }

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler
}
