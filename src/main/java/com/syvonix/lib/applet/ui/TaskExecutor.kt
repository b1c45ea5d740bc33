/*
 * Runs submitted lambdas on one shared pool sized at twice the processor count, for example 16
 * threads on eight cores, wrapping each lambda in TaskCallable.
 */
package com.syvonix.lib.applet.ui

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object TaskExecutor {

    private var executor: ExecutorService =
        Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(TaskCallable(task))
    }
}
