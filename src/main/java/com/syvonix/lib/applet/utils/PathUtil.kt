package com.syvonix.lib.applet.utils

object PathUtil {

    /**
     * True for a path that already names a file on the device: an absolute path, or a file or
     * content uri.
     */
    @JvmStatic
    fun isResolvedPath(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        return path.startsWith("/") || path.startsWith("file://") || path.startsWith("content://")
    }
}
