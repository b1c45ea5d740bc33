package com.syvonix.lib.applet.model

import android.net.Uri

/**
 * A chosen or captured media file: its content uri and, where known, its file path.
 */
data class FileInfo(
    val uri: Uri?,
    val path: String?
)
