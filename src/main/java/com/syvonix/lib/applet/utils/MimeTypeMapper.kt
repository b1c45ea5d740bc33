package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap

object MimeTypeMapper {

    /**
     * The usual file extension of a mime type, e.g. "png" for "image/png"; parameters after ";"
     * are ignored. Null when the type is unknown.
     */
    @JvmStatic
    fun getExtension(mimeType: String?): String? {
        val type = mimeType?.substringBefore(';')?.trim()
        if (type.isNullOrEmpty()) return null
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
    }
}
