/*
 * Moves work between threads. doAsync puts the holder behind a weak reference, runs the task on
 * BackgroundExecutor and routes any throwable to onError. runOnUiThread runs a block at once on
 * the main looper, or otherwise posts it through one shared main-thread Handler.
 */
@file:JvmName("AsyncTasks")

package com.syvonix.lib.applet.ext.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val defaultErrorHandler: (Throwable) -> Unit = { throwable: Throwable -> throwable.printStackTrace() }

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(this)
    } else {
        MainHandler.handler.post { f(this) }
    }
}

fun <T> doAsync(
    holder: T,
    onError: ((Throwable) -> Unit)? = defaultErrorHandler,
    task: WeakRefHolder<T>.() -> Unit
): Future<Unit> {
    val boundReference = WeakRefHolder(WeakReference(holder))
    return BackgroundExecutor.submit {
        try {
            boundReference.task()
        } catch (e: Throwable) {
            // The throwable is caught here, so the Future completes normally; with onError null
            // the failure is dropped.
            onError?.invoke(e)
        }
    }
}

private object MainHandler {
    val handler = Handler(Looper.getMainLooper())
}
