/*
 * Embeds a camera in the applet's native-view layer by handing the work to a camera implementation
 * loaded by reflection from the container's registry. onCreateView builds that implementation, its
 * view and an event handler. onUpdateView and onDestroyView forward to the same implementation,
 * and onInvokeNativeViewTask routes named tasks to the handler. CameraCallback carries camera
 * events back through the event channel. onCreateView has to run first, because until it does
 * camera and eventHandler are null and the other methods do nothing.
 */
package com.syvonix.lib.applet.nativeview

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class CameraNativeView : INativeView {

    /**
     * Set only in onCreateView, and only when a class name is registered under "camera". While it
     * is null, update, destroy and every task are no-ops.
     */
    private var camera: ICamera? = null
    private var eventHandler: ICamera.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View {
        // The camera implementation is instantiated from the class name registered under "camera".
        val className = (context as FinAppHomeActivity).finAppletContainer.getInnerRegisterNativeViews()?.get("camera") as String?
        if (null != className) {
            // The registered class needs an accessible no-argument constructor. A missing class,
            // or one that does not implement ICamera, throws here.
            camera = Class.forName(className).newInstance() as ICamera
        }
        val view = camera?.let {
            // Gson round trip: params.params is written to JSON and read back as CameraParams, so
            // only fields whose names match CameraParams carry over.
            val cameraParams = gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java)
            it.onCreateCamera(context, cameraParams, params, CameraCallback(eventChannel))
        } ?: View(context)
        eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        camera?.let {
            // Null or empty params reach the implementation as null rather than as a parsed
            // CameraParams, while the full ShowNativeViewParams is still passed.
            val cameraParams = if (params.params.isNullOrEmpty()) null else gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java)
            it.onUpdateCamera(context, cameraParams, params, view)
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        camera?.onDestroyCamera(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // An unmatched event name, or a null handler, ends here without callback ever being
        // called.
        when (invokeNativeViewTaskParams.eventName) {
            "setCameraZoom" -> eventHandler?.setCameraZoom(invokeNativeViewTaskParams.data, callback)
            "cameraFrameListenerStart" -> eventHandler?.cameraFrameListenerStart(
                invokeNativeViewTaskParams.data,
                callback
            )
            "takeCameraPhoto" -> eventHandler?.takeCameraPhoto(invokeNativeViewTaskParams.data, callback)
            "startCameraRecord" -> eventHandler?.startCameraRecord(invokeNativeViewTaskParams.data, callback)
            "cameraFrameListenerStop" -> eventHandler?.cameraFrameListenerStop(
                invokeNativeViewTaskParams.data,
                callback
            )
            "stopCameraRecord" -> eventHandler?.stopCameraRecord(invokeNativeViewTaskParams.data, callback)
        }
    }

    /**
     * Turns each camera event into a fixed channel event name; stop and error send an empty map.
     */
    class CameraCallback(private val channel: INativeView.EventChannel) : ICamera.Callback {

        override fun onStop() {
            channel.send("camera_stop", emptyMap())
        }

        override fun onError() {
            channel.send("camera_error", emptyMap())
        }

        override fun onInitDone(params: Map<String, Any>) {
            channel.send("camera_initdone", params)
        }

        override fun onScanCode(params: Map<String, Any>) {
            channel.send("camera_scancode", params)
        }

    }

}
