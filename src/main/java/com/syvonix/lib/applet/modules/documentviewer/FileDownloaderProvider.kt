/*
 * Creates a new FileDownloader on each invoke, letting a single provider act as a lazy
 * initializer.
 */
package com.syvonix.lib.applet.modules.documentviewer

import com.syvonix.lib.applet.utils.FileDownloader

internal class FileDownloaderProvider : Function0<FileDownloader> {

    companion object {
        val instance = FileDownloaderProvider()
    }

    override fun invoke(): FileDownloader {
        return FileDownloader()
    }
}
