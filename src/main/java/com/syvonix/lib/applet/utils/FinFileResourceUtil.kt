/*
 * Serves WebView resource requests marked with the query _type=finfile by reading bytes from local
 * mini-app files and wrapping them in WebResourceResponse objects with permissive CORS headers.
 * getFinFileResource dispatches on the event parameter to one of three readers: one slices a zip
 * entry, one rotates a camera frame, centre-crops it and converts it to RGBA, and one returns a
 * raw recorded frame. getTempFinFile and createTempUrl build the other side: a file under the
 * mini-app temp path and an https URL whose host is that file's name. The camera and frame readers
 * map that host back to a temp path.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.media.camera2.YuvConverter
import com.syvonix.lib.applet.network.ByteCodec
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.util.HashMap
import java.util.zip.ZipFile

object FinFileResourceUtil {

    /**
     * Prefix passed to getLocalFileAbsolutePath so that the URL host resolves to a local file.
     */
    const val SCHEME = "finfile://"
    /**
     * createTempUrl uses this scheme so that temp URLs look like ordinary web requests.
     */
    const val FAKE_SCHEME = "https://"
    const val KEY_IDENTIFY_TYPE = "_type"
    const val VALUE_IDENTIFY_TYPE = "finfile"
    const val KEY_EVENT = "event"

    const val TEMP_FILE_CAMERA_FIX = "cameraframe.tmp"
    const val TEMP_FILE_AUDIO_FIX = "audioframe.tmp"

    @JvmStatic
    fun getFinFileResource(context: Context, url: String?): WebResourceResponse? {
        // A null or empty URL, a missing marker, a missing event or an unknown event all return
        // null, and so does any exception thrown by a reader.
        if (url == null || url.isEmpty()) {
            return null
        }
        return try {
            val uri = Uri.parse(url)
            if (uri.getQueryParameter(KEY_IDENTIFY_TYPE) == VALUE_IDENTIFY_TYPE) {
                val event = uri.getQueryParameter(KEY_EVENT) ?: return null
                when (event) {
                    "readZipEntry" -> readZipEntry(context, url)
                    "cameraFrameListenerStart" -> cameraFrameListenerStart(context, url)
                    "onFrameRecorded" -> onFrameRecorded(context, url)
                    else -> null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun readZipEntry(context: Context, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)
        // The URL host names the zip file; the query gives the entry path, the encoding, the start
        // position and the length.
        val localPath = FinAppDataSource.appConfig.getLocalFileAbsolutePath(context, SCHEME + uri.host)
        val zipFile = ZipFile(File(localPath))
        try {
            val path = uri.getQueryParameter("path")
            val encoding = uri.getQueryParameter("encoding") ?: "binary"
            val position = uri.getQueryParameter("position")?.toIntOrNull() ?: 0
            val length = uri.getQueryParameter("length")?.toIntOrNull() ?: -1

            val entry = zipFile.getEntry(path) ?: return null
            // -1 means the rest of the entry from position
            val totalLength = if (length == -1) entry.size.toInt() - position else length
            // Rejects negative values, sizes over the entry size and any range that runs past the
            // end of the entry, so the array and the read stay inside the entry.
            if (!isWithinSize(position.toLong(), entry.size) || !isWithinSize(totalLength.toLong(), entry.size)
                    || !isWithinSize(position.toLong() + totalLength, entry.size)) {
                return null
            }
            val inputStream = zipFile.getInputStream(entry)
            val bytes = ByteArray(totalLength)
            inputStream.skip(position.toLong())
            DataInputStream(inputStream).readFully(bytes, 0, totalLength)
            inputStream.close()

            // binary returns the raw bytes. base64, hex and the named charsets return text sent as
            // UTF-8, and an unknown encoding returns null.
            val response = if (encoding == "binary") {
                WebResourceResponse("application/octet-stream", "binary", ByteArrayInputStream(bytes))
            } else {
                val data = when (encoding) {
                    "base64" -> Base64.encodeToString(bytes, Base64.NO_WRAP)
                    "hex" -> ByteCodec.toHex(bytes)
                    else -> bytes.toString(getCharset(encoding) ?: return null)
                }
                WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(data.toByteArray()))
            }
            addOriginAccess(response)

            return response
        } finally {
            zipFile.close()
        }
    }

    /**
     * Both ends are inclusive, so a value equal to size passes.
     */
    private fun isWithinSize(value: Long, size: Long): Boolean {
        return value >= 0 && value <= size
    }

    /**
     * Maps the accepted encoding names to a Charset; any other name gives null, which readZipEntry
     * turns into a null response.
     */
    private fun getCharset(encoding: String): Charset? {
        return when (encoding) {
            "latin1", "utf8", "ascii", "utf-8" -> Charset.forName(encoding)
            "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
            else -> return null
        }
    }

    private fun addOriginAccess(webResourceResponse: WebResourceResponse) {
        val headers = HashMap<String, String>()
        headers["Access-Control-Allow-Origin"] = "*"
        headers["Access-Control-Allow-Headers"] = "Content-Type"
        // Headers are only attached on Lollipop and above; on older versions the response has
        // none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webResourceResponse.responseHeaders = headers
        }
    }

    @JvmStatic
    fun getTempFinFile(context: Context, fix: String): File {
        val tempPath = FinAppDataSource.appConfig.getMiniAppTempPath(context)
        return File(tempPath, fix)
    }

    @JvmStatic
    fun createTempUrl(file: File, vararg params: Pair<String, String>): String {
        return StringBuilder().apply {
            append(FAKE_SCHEME)
            append(file.name)
            append("?$KEY_IDENTIFY_TYPE=$VALUE_IDENTIFY_TYPE")
            params.forEach {
                append("&${it.first}=${it.second}")
            }
        }.toString()
    }

    private fun cameraFrameListenerStart(context: Context, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)
        // Here the host is a temp file name of the kind createTempUrl produces, and it is resolved
        // under the temp folder.
        val localPath = FinAppDataSource.appConfig.getLocalFileAbsolutePath(context, SCHEME + "temp/" + uri.host)
        val file = File(localPath)
        if (!file.exists()) {
            return null
        }
        val skip = uri.getQueryParameter("skip")?.toLongOrNull() ?: return null
        val length = uri.getQueryParameter("length")?.toIntOrNull() ?: return null
        val devicePosition = uri.getQueryParameter("devicePosition") ?: return null
        val srcWidth = uri.getQueryParameter("originWidth")?.toIntOrNull() ?: return null
        val srcHeight = uri.getQueryParameter("originHeight")?.toIntOrNull() ?: return null
        val destWidth = uri.getQueryParameter("width")?.toIntOrNull() ?: return null
        val destHeight = uri.getQueryParameter("height")?.toIntOrNull() ?: return null
        // skip and length are each checked on their own to lie between 0 and the file length.
        if (!isWithinSize(skip, file.length()) || !isWithinSize(length.toLong(), file.length())) {
            return null
        }

        val inputStream = FileInputStream(file)
        val buffer = ByteArray(length)
        inputStream.skip(skip)
        inputStream.read(buffer)
        inputStream.close()

        // Back-camera frames use rotateNv21Clockwise and front-camera frames use rotateYuv; any
        // other position, or a null rotation, returns null.
        val rotate = when (devicePosition) {
            "back" -> {
                YuvConverter.rotateNv21Clockwise(buffer, srcWidth, srcHeight)
            }
            "front" -> {
                YuvConverter.rotateYuv(buffer, srcWidth, srcHeight)
            }
            else -> null
        } ?: return null

        // After rotation, width and height are swapped
        val rotateWidth = srcHeight + srcWidth - srcWidth
        val rotateHeight = srcHeight + srcWidth - srcHeight
        // rotateWidth equals srcHeight and rotateHeight equals srcWidth. Example: a 640 by 480
        // source becomes 480 by 640, and a 400 by 600 target gives left 40 and top 20, which
        // centres the crop.
        val left = (rotateWidth - destWidth) / 2
        val top = (rotateHeight - destHeight) / 2
        val cropped = YuvConverter.cropNv21(src = rotate,
                width = rotateWidth,
                height = rotateHeight,
                x = left,
                y = top,
                w = destWidth,
                h = destHeight) ?: return null

        // The RGBA bytes become the response body; a null from cropping or conversion returns
        // null.
        val data = YuvConverter.yuvToRgba(cropped, destWidth, destHeight) ?: return null

        val response = WebResourceResponse("application/octet-stream", "binary", ByteArrayInputStream(data))
        addOriginAccess(response)

        return response
    }

    private fun onFrameRecorded(context: Context, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)
        val localPath = FinAppDataSource.appConfig.getLocalFileAbsolutePath(context, SCHEME + "temp/" + uri.host)
        val file = File(localPath)
        if (!file.exists()) {
            return null
        }
        // offset and frameSize locate one recorded frame in the temp file, and each must lie
        // between 0 and the file length.
        val offset = uri.getQueryParameter("offset")?.toLongOrNull() ?: return null
        val size = uri.getQueryParameter("frameSize")?.toIntOrNull() ?: return null
        if (!isWithinSize(offset, file.length()) || !isWithinSize(size.toLong(), file.length())) {
            return null
        }

        val inputStream = FileInputStream(file)
        val buffer = ByteArray(size)
        inputStream.skip(offset)
        inputStream.read(buffer)
        inputStream.close()

        // The frame bytes are returned unconverted as a binary body.
        val response = WebResourceResponse("application/octet-stream", "binary", ByteArrayInputStream(buffer))
        addOriginAccess(response)

        return response
    }

}
