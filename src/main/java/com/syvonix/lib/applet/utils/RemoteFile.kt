package com.syvonix.lib.applet.utils

import okhttp3.Request
import java.io.File

/**
 * True for an http(s) url, including a scheme-relative one ("//host/path").
 */
fun String.isRemoteUrl(): Boolean =
    startsWith("http://", true) || startsWith("https://", true) || startsWith("//")

/**
 * Gives a scheme-relative url the https scheme; other urls come back trimmed.
 */
fun String.normalizeUrl(): String {
    val url = trim()
    return if (url.startsWith("//")) "https:$url" else url
}

/**
 * Downloads [url] into [destPath] on the calling thread; the file, or null when the request
 * fails.
 */
fun downloadTo(url: String, destPath: String): File? {
    return try {
        OkHttpUtil.getHttpClient().newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) return null
            if (FileUtil2.writeStreamToFile(body.byteStream(), destPath)) File(destPath) else null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
