package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import java.io.File

object ContentFileUtils {

    /**
     * A readable file with the content of [uri]: the file behind it when the path is known, else a
     * copy in the cache folder named after the content (with the extension of [mimeType] when it
     * has none). Null when the content cannot be read.
     */
    @JvmStatic
    fun getFile(context: Context, uri: Uri, mimeType: String?): File? {
        FileUtil2.getPath(context, uri)?.let { path ->
            val file = File(path)
            if (file.isFile && file.canRead()) return file
        }
        var name = FileUtil2.getFileName(context, uri)?.let { File(it).name }
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
            ?: System.currentTimeMillis().toString()
        if (FileUtil2.getFileSuffix(name).isEmpty()) {
            MimeTypeMapper.getExtension(mimeType)?.let { name = "$name.$it" }
        }
        val dest = File(File(context.cacheDir, "content"), name)
        val input = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            null
        }
        return if (FileUtil2.writeStreamToFile(input, dest.absolutePath)) dest else null
    }
}
