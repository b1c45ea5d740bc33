package com.syvonix.lib.applet.ui

import java.util.concurrent.Callable

/**
 * Lets [TaskExecutor] hand a Kotlin function to the executor as a Callable.
 */
internal class TaskCallable<T>(private val task: () -> T) : Callable<T> {

    override fun call(): T = task()
}
