/*
 * Runs one lambda on the constructor's input through AsyncTask and reports the outcome to optional
 * callbacks. Callers chain setOnSuccess and setOnError, then call executeWithInput.
 * bindToLifecycle can cancel the task when an activity is destroyed. The success, failure and
 * cancel paths each run onFinally and then clear every callback.
 */
package com.syvonix.lib.applet.utils

import android.os.AsyncTask
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.modules.base.BaseActivity

class AsyncBlockTask<I, O>(
    private val input: I,
    private val block: (input: I) -> O
) : AsyncTask<I, Int, O>() {

    private var onStart: (() -> Unit)? = null
    private var onSuccess: ((result: O) -> Unit)? = null
    private var onError: ((e: Throwable) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onFinally: (() -> Unit)? = null

    /**
     * Set in onPreExecute and reset on each ending path; bindToLifecycle reads it to decide
     * whether cancelling is needed.
     */
    private var running = false

    private fun clearCallbacks() {
        onStart = null
        onSuccess = null
        onError = null
        onCancel = null
        onFinally = null
    }

    /**
     * Only params[0] is used, and executeWithInput supplies it. A thrown error posts onError and
     * onFinally to the main handler and returns null.
     */
    override fun doInBackground(vararg params: I): O? {
        return try {
            block(params[0])
        } catch (e: Throwable) {
            e.printStackTrace()
            MainHandler.handler.post {
                onError?.invoke(e)
                onFinally?.invoke()
                running = false
                clearCallbacks()
            }
            null
        }
    }

    fun setOnSuccess(onSuccess: (O) -> Unit): AsyncBlockTask<I, O> {
        this.onSuccess = onSuccess
        return this
    }

    fun setOnError(onError: (Throwable) -> Unit): AsyncBlockTask<I, O> {
        this.onError = onError
        return this
    }

    fun executeWithInput(): AsyncBlockTask<I, O> {
        execute(input)
        return this
    }

    override fun onPreExecute() {
        running = true
        onStart?.invoke()
    }

    /**
     * A null result skips the callbacks here, because the failure path has already posted them; a
     * null returned by the block itself also fires neither onSuccess nor onFinally.
     */
    override fun onPostExecute(result: O?) {
        running = false
        if (result != null) {
            onSuccess?.invoke(result)
            onFinally?.invoke()
            clearCallbacks()
        }
    }

    override fun onCancelled() {
        running = false
        onCancel?.invoke()
        onFinally?.invoke()
        clearCallbacks()
    }

    fun bindToLifecycle(activity: BaseActivity): AsyncBlockTask<I, O> {
        activity.lifecycleRegistry.addListener(object : LifecycleListener{
            override fun onCreate() {
            }

            override fun onStart() {
            }

            override fun onResume() {
            }

            override fun onPause() {
            }

            override fun onStop() {
            }

            override fun onDestroy() {
                if (running) {
                    cancel(true)
                }
            }
        })
        return this
    }
}
