package com.syvonix.lib.applet.ui

import android.graphics.Bitmap
import com.syvonix.lib.applet.ext.screen.compressImageToTargetSize
import com.syvonix.lib.applet.ext.screen.deleteFiles as deleteFileList
import com.syvonix.lib.applet.ext.screen.ensureDirectory
import com.syvonix.lib.applet.ext.screen.listAllFiles
import com.syvonix.lib.applet.ext.screen.toBase64
import java.io.File
import java.io.FileFilter

/**
 * File and archive helpers over the shared file functions.
 */
object ArchiveFiles {

    /**
     * Shrinks the image at [srcPath] into [destPath] until it is at most [maxSize] bytes.
     */
    @JvmStatic
    fun compressToMaxSize(srcPath: String?, destPath: String?, format: Bitmap.CompressFormat?, maxSize: Long) {
        compressImageToTargetSize(srcPath, destPath, format, maxSize)
    }

    @JvmStatic
    fun compressImageFile(srcPath: String?, destPath: String?, format: Bitmap.CompressFormat?, maxSize: Long) {
        compressImageToTargetSize(srcPath, destPath, format, maxSize)
    }

    /**
     * Every file under [dir] that [filter] accepts.
     */
    @JvmStatic
    fun collectFiles(dir: File, filter: (File?) -> Boolean): List<File> = dir.listAllFiles(FileFilter { filter(it) })

    @JvmStatic
    fun deleteFiles(files: List<File>?) {
        deleteFileList(files)
    }

    @JvmStatic
    fun ensureDir(dir: File?) {
        dir.ensureDirectory()
    }

    @JvmStatic
    fun makeDirs(dir: File?) {
        dir.ensureDirectory()
    }

    @JvmStatic
    fun encodeToBase64(file: File): String? = file.toBase64()
}
