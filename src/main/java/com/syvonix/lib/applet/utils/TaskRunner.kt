package com.syvonix.lib.applet.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs a block off the main thread and hands its result or error to the main thread.
 */
object TaskRunner {

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun <T> create(block: () -> T): Task<T> = Task(block)

    fun <T> run(block: () -> T): Task<T> = Task(block)

    /**
     * The same work as an [AsyncBlockTask], for callers that bind it to an activity.
     */
    fun <T> async(block: () -> T): AsyncBlockTask<Unit, T> = AsyncBlockTask(Unit) { block() }

    class Task<T> internal constructor(private val block: () -> T) {

        private var success: ((T) -> Unit)? = null
        private var failure: ((Throwable) -> Unit)? = null

        fun onSuccess(callback: (T) -> Unit): Task<T> = apply { success = callback }

        fun then(callback: (T) -> Unit): Task<T> = onSuccess(callback)

        fun onError(callback: (Throwable) -> Unit): Task<T> = apply { failure = callback }

        fun error(callback: (Throwable) -> Unit): Task<T> = onError(callback)

        fun start() {
            executor.execute {
                try {
                    val result = block()
                    MainHandler.handler.post { success?.invoke(result) }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    MainHandler.handler.post { failure?.invoke(e) }
                }
            }
        }
    }
}
