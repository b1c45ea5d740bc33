package com.syvonix.lib.applet.ipc

import android.os.RemoteCallbackList
import android.os.RemoteException
import com.syvonix.lib.applet.client.FinAppTrace

/**
 * Main-process end of the link to the applet processes. Each applet process registers its
 * IFinAppCallback with the AIDL server, which hands it to [register]. A call for one applet is
 * sent to every registered listener with the target FinAppProcess; only the process that matches
 * it acts on the call.
 */
internal class ProcessBridge private constructor() {

    private val listeners = RemoteCallbackList<IFinAppCallback>()

    fun register(callback: IFinAppCallback) {
        listeners.register(callback)
    }

    fun unregister(callback: IFinAppCallback) {
        listeners.unregister(callback)
    }

    /**
     * Runs [onFound] with the live process of appId, or [onMissing] when none is running.
     */
    fun dispatch(appId: String, onFound: (FinAppProcess) -> Unit, onMissing: () -> Unit) {
        val finAppProcess = FinAppProcessPool.getFinAppProcess(appId)
        if (finAppProcess == null) {
            onMissing()
        } else {
            onFound(finAppProcess)
        }
    }

    fun captureBitmap(finAppProcess: FinAppProcess, callback: IBitmapCallback) {
        broadcast { it.requestBitmap(finAppProcess, callback) }
    }

    fun callJsFunction(finAppProcess: FinAppProcess, funcName: String?, funcParams: String?, webViewId: Int, callback: IApiCallback) {
        broadcast { it.callJsFunction(finAppProcess, funcName, funcParams, webViewId, callback) }
    }

    fun sendEvent(finAppProcess: FinAppProcess, event: String, params: String?, webViewId: Int, callback: IApiCallback) {
        broadcast { it.sendServiceEvent(finAppProcess, event, params, webViewId, callback) }
    }

    fun getWebViewInfo(finAppProcess: FinAppProcess, callback: IApiCallback) {
        broadcast { it.getWebViewInfo(finAppProcess, callback) }
    }

    fun invokeInProcess(finAppProcess: FinAppProcess, name: String, params: String?, callback: IApiCallback) {
        broadcast { it.invokeInProcess(finAppProcess, name, params, callback) }
    }

    fun killProcess(finAppProcess: FinAppProcess) {
        FinAppProcessPool.killFinAppProcess(finAppProcess.appId)
    }

    fun killProcess(appId: String) {
        FinAppProcessPool.killFinAppProcess(appId)
    }

    fun killAll() {
        FinAppProcessPool.killAllFinAppProcesses()
    }

    @Synchronized
    private fun broadcast(action: (IFinAppCallback) -> Unit) {
        val count = listeners.beginBroadcast()
        try {
            for (i in 0 until count) {
                try {
                    action(listeners.getBroadcastItem(i))
                } catch (e: RemoteException) {
                    FinAppTrace.e(TAG, e)
                }
            }
        } finally {
            listeners.finishBroadcast()
        }
    }

    companion object {
        private const val TAG = "ProcessBridge"

        val instance: ProcessBridge by lazy { ProcessBridge() }

        /**
         * Only traced: a newly added process is reached through [dispatch] once it is in the
         * pool, by the listener its applet process registered.
         */
        fun onFinAppProcessAdded(finAppProcess: FinAppProcess) {
            FinAppTrace.d(TAG, "onFinAppProcessAdded : $finAppProcess")
        }
    }
}
