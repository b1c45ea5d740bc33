/*
 * Keeps a stack of open camera sessions, newest on top, and a separate CameraListener list for
 * each camera id. openCamera pushes a new CameraSession when the stack is empty or the top session
 * has another id, and closeCamera only ever removes the top one. Callers always get back the same
 * proxy object, never a session itself.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import android.support.v4.util.SparseArrayCompat
import java.lang.reflect.Proxy
import java.util.LinkedList

object CameraManager {

    private val TAG = CameraManager::class.java.simpleName

    private val cameraStack = CameraStack()
    private val listenersByCamera = SparseArrayCompat<LinkedList<CameraListener>>()

    // Callers get this proxy instead of a concrete camera; its calls are handled by CameraWrapperHandler
    @Suppress("UNCHECKED_CAST")
    private var cameraWrapper: ICameraWrapper = Proxy.newProxyInstance(
            ICameraWrapper::class.java.classLoader,
            arrayOf(ICameraWrapper::class.java),
            CameraWrapperHandler
    ) as ICameraWrapper

    /**
     * Index 0 is the top of the stack, so pushCamera inserts at the front and popCamera/peekCamera
     * read the front; both return null when the stack is empty.
     */
    private class CameraStack {
        private val cameras: LinkedList<ICameraWrapper> = LinkedList()

        fun pushCamera(camera: ICameraWrapper) {
            cameras.add(0, camera)
        }

        fun popCamera() = if (cameras.isEmpty()) null else cameras.removeAt(0)

        fun peekCamera() = if (cameras.isEmpty()) null else cameras.first

        fun isEmpty() = cameras.isEmpty()
    }

    interface CameraListener {
        fun onCameraOpened(cameraId: Int)
        fun onCameraClosed(cameraId: Int)
        fun onCameraError(cameraId: Int)
    }

    /**
     * An empty list is created and stored on first lookup, so even a query for an id with no
     * listeners leaves an entry in listenersByCamera.
     */
    private fun getListeners(cameraId: Int): LinkedList<CameraListener> {
        var listeners = listenersByCamera[cameraId]
        if (listeners == null) {
            listeners = LinkedList()
            listenersByCamera.put(cameraId, listeners)
        }
        return listeners
    }

    private fun notifyListeners(cameraId: Int, action: (CameraListener) -> Unit) {
        // Iterating a copy keeps a listener that adds listeners during its callback from
        // disturbing this loop.
        for (cameraListener in ArrayList(getListeners(cameraId))) {
            action(cameraListener)
        }
    }

    fun openCamera(cameraId: Int, context: Context): ICameraWrapper {
        if (cameraStack.isEmpty()) {
            cameraStack.pushCamera(CameraSession(cameraId, context))
        } else {
            val camera = cameraStack.peekCamera()!!
            // Reopening the id already on top changes nothing; another id stops the current
            // preview, stacks the new session above it and notifies the old id's listeners.
            if (camera.cameraId != cameraId) {
                camera.stopPreview()
                cameraStack.pushCamera(CameraSession(cameraId, context))
                notifyListeners(camera.cameraId, CameraSwitchNotifier(camera))
            }
        }
        return cameraWrapper
    }

    fun isCameraClosed(): Boolean {
        return cameraStack.isEmpty()
    }

    fun getCameraWrapper(): ICameraWrapper {
        return cameraWrapper
    }

    fun <T> withCamera(block: ICameraWrapper.() -> T): T {
        return getCameraWrapper().run(block)
    }

    fun closeCamera(cameraId: Int): Boolean {
        val camera = cameraStack.peekCamera()
        // A session that is not on top, has another id or is not previewing is left on the stack,
        // and false is returned.
        if (camera != null && camera.cameraId == cameraId && camera.isPreviewing()) {
            camera.close()
            if (!cameraStack.isEmpty()) {
                cameraStack.popCamera()
            }
            notifyListeners(cameraId, CameraCloseNotifier(cameraId))
            // Listeners are dropped after the close notice, so they must call addListener again
            // after the camera is reopened.
            getListeners(cameraId).clear()
            return true
        }
        return false
    }

    fun addListener(cameraId: Int, callback: CameraListener) {
        val listeners = getListeners(cameraId)
        if (listeners.contains(callback)) {
            return
        }
        listeners.add(callback)
    }

}
