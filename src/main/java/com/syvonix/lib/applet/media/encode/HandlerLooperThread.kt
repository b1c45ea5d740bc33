/*
 * Gives each encoder its own HandlerThread with a message queue. Message 1 carries one data item
 * to processData; message 2 releases the encoder, runs the quit callback and ends the looper.
 * Messages are handled in posting order, so data posted before stopAfter is processed first.
 */
package com.syvonix.lib.applet.media.encode

import android.os.Handler
import android.os.HandlerThread

abstract class HandlerLooperThread<D>(name: String) : HandlerThread(name), DataProcessor<D> {

    /**
     * Created lazily on first use, after the looper exists, so it binds to this thread's looper.
     */
    private val handler by lazy {
        Handler(looper, Handler.Callback { msg ->
            when (msg.what) {
                1 -> {
                    processData(msg.obj as D)
                }
                2 -> {
                    releaseEncoder()
                    quitCallback?.invoke()
                    quitCallback = null
                    quit()
                }
            }
            true
        })
    }

    abstract fun onStart()
    abstract override fun processData(data: D)
    abstract fun releaseEncoder()

    private var startAction: Runnable? = null

    /**
     * startAction is set before start, so onLooperPrepared can run onStart on the new thread ahead
     * of any queued message.
     */
    fun startThread() {
        startAction = Runnable {
            onStart()
        }
        start()
    }

    override fun onLooperPrepared() {
        this.startAction?.run()
        startAction = null
    }

    private var quitCallback: (() -> Unit)? = null

    fun post(data: D) {
        // getLooper returns null before the thread starts, so earlier posts are dropped.
        if (!isLooperReady()) return
        handler.obtainMessage(1, data).sendToTarget()
    }

    fun stopAfter(callback: () -> Unit) {
        if (!isLooperReady()) return
        // Stored before the message is sent, so the handler finds it when it processes message 2.
        this.quitCallback = callback
        handler.obtainMessage(2).sendToTarget()
    }

    fun isLooperReady(): Boolean {
        return looper != null
    }

    /**
     * Converts wall-clock milliseconds to microseconds; for example, 1,500 ms becomes 1,500,000
     * µs.
     */
    fun getTimestampUs() = System.currentTimeMillis() * 1000
}
