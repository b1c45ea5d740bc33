/*
 * Adapts the IPC callback stub to an ICallback by posting each result to the main-thread handler,
 * so callback methods never run on the calling thread. With a null callback every posted result
 * does nothing.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject

/**
 * Forwards IPC callback results to the given [ICallback] on the main thread.
 */
class MainThreadCallbackDelegate(private val callback: ICallback?) :
    com.syvonix.lib.applet.ipc.CallbackDelegate.Stub() {

    override fun onSuccess(data: String?) {
        ThreadUtils.getMainHandler()
            .post(object : Runnable {
                override fun run() {
                    // A missing payload is reported as a plain failure, not as success.
                    if (data == null) {
                        callback?.onFail()
                    } else {
                        if (callback != null) {
                            val jsonObject = JSONObject()
                            // data must be JSON object text, and it is nested under "data". Any
                            // other text makes the JSONObject constructor throw on the main
                            // thread.
                            jsonObject.put("data", JSONObject(data))
                            callback.onSuccess(jsonObject)
                        }
                    }
                }
            })
    }

    /**
     * code and msg are dropped, and onFail is called without arguments.
     */
    override fun onFailure(code: Int, msg: String?) {
        ThreadUtils.getMainHandler()
            .post(FailRunnable(this))
    }

    override fun onCancel() {
        ThreadUtils.getMainHandler()
            .post(CancelRunnable(this))
    }

    private class FailRunnable(private val delegate: MainThreadCallbackDelegate) : Runnable {

        override fun run() {
            delegate.callback?.onFail()
        }
    }

    private class CancelRunnable(private val delegate: MainThreadCallbackDelegate) : Runnable {

        override fun run() {
            delegate.callback?.onCancel()
        }
    }
}
