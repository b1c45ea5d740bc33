/*
 * Runs a block on an AsyncTask background thread and reports start, progress, success, error,
 * cancel and completion through chainable callbacks on the main thread. The block reports progress
 * through progressUpdater, which forwards to publishProgress and so to onProgressUpdate. The
 * running flag covers the span from onPreExecute to a terminal event, and bindToLifecycle reads it
 * to cancel the task when the activity is destroyed. After success, error or cancel the callbacks
 * are cleared, so the task stops holding their references.
 */
package com.syvonix.lib.applet.utils

import android.os.AsyncTask
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleObserver
import com.syvonix.lib.applet.modules.base.BaseActivity

@Suppress("UNCHECKED_CAST")
class CallbackAsyncTask<I, O>(private val input: I, private val block: (ProgressUpdater, I) -> O) :
    AsyncTask<I, Int, O?>() {

    private var running = false
    private var onStartCallback: (() -> Unit)? = null
    private var onProgressCallback: ((Int) -> Unit)? = null
    private var onSuccessCallback: ((O) -> Unit)? = null
    private var onErrorCallback: ((Throwable) -> Unit)? = null
    private var onCancelCallback: (() -> Unit)? = null
    private var onCompleteCallback: (() -> Unit)? = null

    private fun clearCallbacks() {
        onStartCallback = null
        onProgressCallback = null
        onSuccessCallback = null
        onErrorCallback = null
        onCancelCallback = null
        onCompleteCallback = null
    }

    /**
     * Spreads the ints into the boxed array that publishProgress takes for the Int progress type.
     */
    private fun publishProgressValues(vararg values: Int) {
        publishProgress(*values.toTypedArray())
    }

    private val progressUpdater = object : ProgressUpdater {

        override fun onProgress(progress: Int) {
            publishProgressValues(progress)
        }

    }

    /**
     * Only the first param is read; executeWithInput always passes exactly the one stored input.
     */
    override fun doInBackground(vararg params: I): O? {
        var output: O? = null
        try {
            output = block(progressUpdater, params[0])
        } catch (throwable: Throwable) {
            // A cancelled task returns quietly so onError does not fire; onCancelled reports the
            // cancel instead.
            if (isCancelled) return null
            throwable.printStackTrace()
            // The error path is handled here because doInBackground then returns null, and
            // onPostExecute skips its callbacks for a null result; onError and onComplete are
            // posted to the main thread.
            ThreadUtils.getMainHandler().post {
                onErrorCallback?.invoke(throwable)
                onCompleteCallback?.invoke()
                running = false
                clearCallbacks()
            }
        }
        return output
    }

    override fun onProgressUpdate(vararg values: Int?) {
        values[0]?.let { progress ->
            onProgressCallback?.invoke(progress)
        }
    }

    fun onStart(onStart: () -> Unit): CallbackAsyncTask<I, O> {
        onStartCallback = onStart
        return this
    }

    fun onSuccess(callback: (O) -> Unit): CallbackAsyncTask<I, O> {
        onSuccessCallback = callback
        return this
    }

    fun onError(callback: (Throwable) -> Unit): CallbackAsyncTask<I, O> {
        onErrorCallback = callback
        return this
    }

    fun onCancel(callback: () -> Unit): CallbackAsyncTask<I, O> {
        onCancelCallback = callback
        return this
    }

    fun onComplete(callback: () -> Unit): CallbackAsyncTask<I, O> {
        onCompleteCallback = callback
        return this
    }

    /**
     * Hands the stored input to execute; like any AsyncTask, one instance can only be executed
     * once.
     */
    fun executeWithInput(): CallbackAsyncTask<I, O> {
        execute(input)
        return this
    }

    override fun onPreExecute() {
        running = true
        // Posting defers onStart to a later main-loop turn, so it still fires if it is registered
        // right after executeWithInput in the same chain.
        ThreadUtils.getMainHandler().post {
            onStartCallback?.invoke()
        }
    }

    override fun onPostExecute(result: O?) {
        running = false
        // A null result, whether from an error or from a block that returned null, fires neither
        // onSuccess nor onComplete.
        if (result != null) {
            onSuccessCallback?.invoke(result)
            onCompleteCallback?.invoke()
            clearCallbacks()
        }
    }

    override fun onCancelled() {
        running = false
        onCancelCallback?.invoke()
        onCompleteCallback?.invoke()
        clearCallbacks()
    }

    fun bindToLifecycle(activity: BaseActivity): CallbackAsyncTask<I, O> {
        activity.lifecycleRegistry.addObserver(object : ActivityLifecycleObserver {
            override fun onCreate() = Unit
            override fun onStart() = Unit
            override fun onResume() = Unit
            override fun onPause() = Unit
            override fun onStop() = Unit
            override fun onDestroy() {
                if (running) {
                    cancel(true)
                }
            }
        })
        return this
    }

}
