package com.syvonix.lib.applet.utils

object ZipUtils {

    /**
     * Extracts [zipFilePath] into [destinationPath]; [renameFiles] maps entry names to the names
     * they get on disk. The outcome reaches [callback].
     */
    @JvmStatic
    fun unzip(
        zipFilePath: String?,
        destinationPath: String?,
        password: String?,
        renameFiles: Map<String, String>?,
        callback: ZipCallback?
    ) {
        ZipTaskRegistry.unzip(zipFilePath, destinationPath, password, renameFiles, callback)
    }
}
