/*
 * Keeps a stack of camera wrappers whose top entry is the active camera, and hands out one dynamic
 * proxy that forwards each ICameraWrapper call to that top entry. Opening a different id pauses
 * the current top and pushes a new wrapper. Closing through the proxy pops the top and resumes the
 * wrapper below it. Listeners are stored per camera id and notified of open, switch and close
 * events. Any call made through the proxy other than close throws while the stack is empty, so
 * openCamera must come first.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import android.support.v4.util.SparseArrayCompat
import com.syvonix.lib.applet.client.FinAppTrace
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.LinkedList

/**
 * 表示相机管理类
 */
object CameraManager {

    private val TAG = CameraManager::class.java.simpleName

    /**
     * Index 0 of the inner list is the top of the stack.
     */
    private val cameraStack = CameraStack()
    /**
     * Listener lists are keyed by camera id and created on demand by getCallbacks.
     */
    private val callbacks = SparseArrayCompat<LinkedList<CameraCallback>>()

    // All calls go through this proxy and are forwarded to the camera on top of the stack
    private var camera = Proxy.newProxyInstance(
        ICameraWrapper::class.java.classLoader,
        arrayOf(ICameraWrapper::class.java),
        CameraProxyHandler
    ) as ICameraWrapper

    private fun notifyCallbacks(cameraId: Int, action: (CameraCallback) -> Unit) {
        // Iterating over a copy lets a listener add or remove listeners during notification
        // without disturbing the loop.
        ArrayList(getCallbacks(cameraId)).forEach { action.invoke(it) }
    }

    private fun getCallbacks(cameraId: Int): LinkedList<CameraCallback> {
        // Even a lookup stores an empty list for an unknown id.
        return callbacks.get(cameraId) ?: LinkedList<CameraCallback>().also { callbacks.put(cameraId, it) }
    }

    fun hasCamera() = !cameraStack.isEmpty()

    /**
     * Always returns the same proxy, so a reference kept by a caller follows later stack changes.
     */
    fun getCamera() = camera

    fun withCamera(block: ICameraWrapper.() -> Unit) {
        return getCamera().block()
    }

    fun openCamera(cameraId: Int, context: Context): ICameraWrapper {
        return if (cameraStack.isEmpty()) {
            cameraStack.push(
                CameraWrapper(
                    cameraId,
                    context
                )
            )
            camera
        } else {
            val old = cameraStack.peek()!!
            // When the id matches the top camera, nothing is pushed and the existing wrapper is
            // reused.
            if (old.cameraId != cameraId) {
                // apply returns old, so switched is the paused previous wrapper. For example, with
                // camera 0 on top, opening 1 pauses 0, pushes 1, and calls onCameraSwitched(0) on
                // the listeners of 0.
                old.apply {
                    pauseCamera()
                    cameraStack.push(
                        CameraWrapper(
                            cameraId,
                            context
                        )
                    )
                }.also { switched ->
                    notifyCallbacks(switched.cameraId) {
                        it.onCameraSwitched(switched.cameraId)
                    }
                }
            }
            camera
        }
    }

    fun closeCamera(cameraId: Int): Boolean {

        val target = cameraStack.peek()

        // Only the top camera can be closed here, and only while hasDevice() is true. Otherwise
        // the stack is left untouched.
        if (target == null || target.cameraId != cameraId) {
            return false
        }

        if (!target.hasDevice()) {
            return false
        }

        // Calling close on the wrapper directly skips the proxy handler, so the camera below is
        // not resumed and no onCameraOpened is sent.
        target.close()

        if (!cameraStack.isEmpty()) {
            // This pop removes target, which the peek above found on top.
            cameraStack.pop()
        }
        notifyCallbacks(cameraId) { it.onCameraClosed(cameraId) }
        // Unlike a close through the proxy, the emptied list stays stored under this id.
        getCallbacks(cameraId).clear()
        return true
    }

    fun addCallback(cameraId: Int, callback: CameraCallback) {
        getCallbacks(cameraId).apply {
            // Duplicates are found by equals and ignored.
            if (contains(callback)) {
                return
            } else {
                add(callback)
            }
        }
    }

    private object CameraProxyHandler : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
            FinAppTrace.d(TAG, "onProxy method(${method.name})")
            // Matching is by name only, and this branch always returns without calling the target,
            // so a close on an empty stack does nothing and returns null.
            if (method.name == "close") {
                // Close the current camera and resume the one below it, if any
                cameraStack.pop()?.run {
                    close()
                    getCallbacks(this.cameraId).clear()
                    callbacks.remove(this.cameraId)
                }
                return cameraStack.peek()?.let { top ->
                    top.resumeCamera()

                    notifyCallbacks(top.cameraId) {
                        it.onCameraOpened(top.cameraId)
                    }
                }
            }

            val target = cameraStack.peek() ?: throw IllegalStateException("You must obtain a camera before use it.")
            // Proxy passes null args for methods that take no parameters, so those are invoked
            // without spreading.
            return if (args.isNullOrEmpty()) {
                method.invoke(target)
            } else {
                method.invoke(target, *args)
            }
        }

    }
    
    private class CameraStack {

        private val cameras = LinkedList<ICameraWrapper>()

        fun push(camera: ICameraWrapper) {
            cameras.add(0, camera)
        }

        fun pop(): ICameraWrapper? {
            return if (cameras.isEmpty()) null else cameras.removeAt(0)
        }

        fun peek(): ICameraWrapper? {
            return if (cameras.isEmpty()) null else cameras.first
        }

        fun isEmpty() = cameras.isEmpty()

    }

    interface CameraCallback {

        fun onCameraOpened(cameraId: Int)

        fun onCameraSwitched(cameraId: Int)

        fun onCameraClosed(cameraId: Int)

    }

}
