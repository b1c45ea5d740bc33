/*
 * Shares one thread pool, sized at twice the available processor count, for submitted background
 * tasks.
 */
package com.syvonix.lib.applet.ext.screen

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object BackgroundExecutor {
    private var executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(task)
    }
}
