/*
 * Extracts a zip archive with zip4j into a destination folder, optionally with a password and with
 * chosen entries renamed. Tasks are told apart by their paths, password and renames, not by their
 * listener. ZipTaskRegistry groups them under the toString key, so one success or failure is
 * reported to every listener under that key, and the key is then removed. Validation failures are
 * reported without onStarted; after onStarted, only ZipException is caught and turned into a
 * failure.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.copyForEachSafety
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import java.io.File

internal class UnZipTask(
    private val zipFilePath: String?,
    private val destinationPath: String?,
    private val password: String?,
    private val renameFiles: Map<String, String>?,
    private val listener: ZipCallback?
) {

    /** Returns false when the listener's onStarted threw; the failure is then already reported. */
    private fun notifyStarted(): Boolean {
        FinAppTrace.d(
            "ZipUtil",
            "onStarted $zipFilePath ${ZipTaskRegistry.tasks.size}"
        )
        try {
            listener?.onStarted()
        } catch (e: Exception) {
            e.printStackTrace()
            // A throwing onStarted is reported as a failure to the listeners under this task's
            // key, and extraction does not start.
            notifyFailure(e.localizedMessage)
            return false
        }
        return true
    }

    private fun notifySuccess() {
        FinAppTrace.d(
            "ZipUtil",
            "onSuccess $zipFilePath " + "${ZipTaskRegistry.tasks.size}"
        )
        // The key is the toString text, which equal tasks share, so it reaches the tasks
        // registered for the same archive, destination, password and renames.
        val key = this.toString()
        ZipTaskRegistry.tasks[key]?.let {
            it.copyForEachSafety(
                onError = {
                    true
                },
                onEach = { unZipTask ->
                    unZipTask.listener?.onSuccess()
                }
            )
        }
        ZipTaskRegistry.tasks.remove(key)
    }

    private fun notifyFailure(message: String?) {
        FinAppTrace.d(
            "ZipUtil",
            "onFailure $zipFilePath " + "${ZipTaskRegistry.tasks.size}"
        )
        val key = this.toString()
        ZipTaskRegistry.tasks[key]?.let {
            it.copyForEachSafety(
                { unZipTask ->
                    unZipTask.listener?.onFailure(message)
                    true
                },
                {
                    false
                })
        }
        ZipTaskRegistry.tasks.remove(key)
    }

    /**
     * The listener is left out, so two requests for the same extraction compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other !is UnZipTask) return false
        return this.zipFilePath == other.zipFilePath &&
                this.destinationPath == other.destinationPath &&
                this.password == other.password &&
                this.renameFiles == other.renameFiles
    }

    override fun hashCode(): Int {
        var result = zipFilePath?.hashCode() ?: 0
        result = 31 * result + (destinationPath?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (renameFiles?.hashCode() ?: 0)
        return result
    }

    /**
     * Checks run in order: zip path, destination, file existence, then onStarted; the first one to
     * fail reports its message and ends the call.
     */
    fun execute() {
        if (zipFilePath.isNullOrBlank()) {
            notifyFailure("Zip file path is $zipFilePath")
            return
        }

        if (destinationPath.isNullOrBlank()) {
            notifyFailure("Destination path is $destinationPath")
            return
        }

        if (!File(zipFilePath).exists()) {
            notifyFailure("Zip file does not exist")
            return
        }

        if (!notifyStarted()) return

        try {
            val zipArchive = ZipFile(zipFilePath)

            // The password is applied only when the archive is encrypted and a password was given;
            // otherwise it is ignored.
            if (zipArchive.isEncrypted() && null != password) {
                FinAppTrace.d(
                    "ZipUtil",
                    "unzipFile isEncrypted"
                )
                zipArchive.setPassword(password.toCharArray())
            }

            // Renamed entries are extracted under their new names; the rest keep their own.
            renameFiles?.forEach { (oldName, newName) ->
                zipArchive.extractFile(oldName, destinationPath, newName)
            }

            if (renameFiles.isNullOrEmpty()) {
                zipArchive.extractAll(destinationPath)
            } else {
                // A folder entry would extract its whole subtree again, so only files are taken;
                // each one creates its own parent folders.
                zipArchive.fileHeaders.forEach { header ->
                    val renamed = renameFiles.keys.any {
                        // A key ending in "/" marks a renamed folder, so every entry under it is
                        // skipped too. For example, with "res/" renamed, "res/a.png" is skipped
                        // while "res2/a.png" is not.
                        header.fileName == it || (it.endsWith("/") && header.fileName.startsWith(it))
                    }
                    if (!renamed && !header.isDirectory) zipArchive.extractFile(header, destinationPath)
                }
            }
            notifySuccess()
        } catch (e: ZipException) {
            e.printStackTrace()
            notifyFailure(e.localizedMessage)
        }
    }

    override fun toString(): String {
        return "UnZipTask(" +
                "zipFilePath=$zipFilePath, " +
                "destinationPath=$destinationPath, " +
                "password=$password, " +
                "renameFiles=$renameFiles)"
    }

}
