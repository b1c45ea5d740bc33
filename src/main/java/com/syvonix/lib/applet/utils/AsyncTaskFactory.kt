/*
 * Factory helpers that wrap a block in a CallbackAsyncTask; runAsync passes Unit as the input and
 * ignores it.
 */
package com.syvonix.lib.applet.utils

object AsyncTaskFactory {

    @JvmStatic
    fun <O> runAsync(block: (ProgressUpdater) -> O): CallbackAsyncTask<Unit, O> =
        newTask(Unit) { progressUpdater, _ -> block(progressUpdater) }

    @JvmStatic
    fun <I, O> newTask(input: I, block: (ProgressUpdater, I) -> O): CallbackAsyncTask<I, O> =
        CallbackAsyncTask(input, block)

}
