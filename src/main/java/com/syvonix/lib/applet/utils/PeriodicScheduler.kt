/*
 * Runs a command repeatedly on a scheduled executor and stops after a set number of runs. Each run
 * increments a shared counter and passes the count and the executor to the command, optionally on
 * the main thread. Once the count reaches repeatCount, the run shuts the executor down and fires
 * onComplete.
 */
package com.syvonix.lib.applet.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object PeriodicScheduler {

    fun scheduleAtFixedRate(
        command: (Long, ScheduledExecutorService) -> Unit,
        onComplete: (() -> Unit)?,
        repeatCount: Long,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        onMainThread: Boolean = false,
        executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    ): ScheduledExecutorService {
        // A fresh counter per call keeps separate schedules apart; the default executor is also
        // new per call and is returned so the caller can shut it down early.
        val counter = AtomicLong(0)
        executor.scheduleAtFixedRate(PeriodicTask(
            counter, onMainThread, command, executor, repeatCount, onComplete
        ), initialDelay, period, unit)
        return executor
    }

    private class PeriodicTask(
        private val counter: AtomicLong,
        private val onMainThread: Boolean,
        private val command: (Long, ScheduledExecutorService) -> Unit,
        private val service: ScheduledExecutorService,
        private val repeatCount: Long,
        private val onComplete: (() -> Unit)?
    ) : Runnable {

        override fun run() {
            val count = counter.incrementAndGet()
            if (onMainThread) {
                ThreadUtils.getMainHandler().post {
                    command(count, service)
                }
            } else {
                command(count, service)
            }
            // With repeatCount 3 the third run shuts down, and a repeatCount of 0 or less stops
            // after the first run. When the command is posted, onComplete is posted after it, so
            // the main thread runs it last.
            if (counter.get() >= repeatCount) {
                service.shutdown()
                onComplete?.let {
                    if (onMainThread) {
                        ThreadUtils.getMainHandler()
                            .post(CompletionRunnable(it))
                    } else {
                        it()
                    }
                }
            }
        }

        private class CompletionRunnable(private val action: () -> Unit) : Runnable {
            override fun run() {
                action()
            }
        }

    }

}
