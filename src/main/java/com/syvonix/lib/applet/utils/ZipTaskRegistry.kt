package com.syvonix.lib.applet.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Unzip requests in flight, keyed by [UnZipTask.toString]. An identical request made while one
 * runs joins its entry and is told the same outcome.
 */
internal object ZipTaskRegistry {

    val tasks = ConcurrentHashMap<String, MutableList<UnZipTask>>()

    /**
     * Runs on the calling thread.
     */
    @JvmStatic
    fun unzip(
        zipFilePath: String?,
        destinationPath: String?,
        password: String?,
        renameFiles: Map<String, String>?,
        callback: ZipCallback?
    ) {
        val task = UnZipTask(zipFilePath, destinationPath, password, renameFiles, callback)
        val key = task.toString()
        synchronized(tasks) {
            val running = tasks[key]
            if (running != null) {
                running.add(task)
                return
            }
            tasks[key] = CopyOnWriteArrayList(listOf(task))
        }
        task.execute()
    }
}
