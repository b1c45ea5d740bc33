/*
 * Stand-in for the camera capture library's mime helper (no usable artifact is served by Maven
 * Central).
 */
package com.syvonix.lib.applet.thirdparty.capture.camera.result.mime

import android.webkit.MimeTypeMap

object MimeTypes {

    /**
     * The mime type of a path's extension, e.g. "video/mp4" for "a.mp4"; null when unknown.
     */
    @JvmStatic
    fun getMimeType(path: String?): String? {
        val extension = path?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase()
        if (extension.isNullOrEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
}
