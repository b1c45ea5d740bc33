/*
 * Helpers for switching threads. runOnUiThread runs a block at once when already on the main
 * looper and otherwise posts it to the shared main handler. doAsync submits a block to
 * TaskExecutor with a WeakHolder around the receiver and sends any throwable to onError, on the
 * worker thread.
 */
@file:JvmName("AsyncKt")

package com.syvonix.lib.applet.ui

import android.content.Context
import android.os.Looper
import com.syvonix.lib.applet.utils.MainHandler
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val printStackTraceAction: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

/**
 * 确保在主线程中运行
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) run(f) else MainHandler.handler.post { f() }
}

/**
 * 异步执行 task
 */
fun <T> T.doAsync(
    // 用于错误时的处理，需要注意执行线程与 task 一致
    onError: ((Throwable) -> Unit)? = printStackTraceAction,
    task: WeakHolder<T>.() -> Unit
): Future<Unit> {
    val holder = WeakHolder(WeakReference(this))
    return TaskExecutor.submit {
        try {
            holder.task()
        } catch (e: Throwable) {
            // Passing null for onError drops the throwable without any output.
            onError?.invoke(e)
        }
    }
}
