/*
 * Downloads a URL into a file with OkHttp and reports the result through a FinCallback.
 * downloadFile rejects a blank url, path or name with codes -1, -2 and -3. Otherwise it enqueues
 * the request, so the rest runs in FileDownloadCallback on an OkHttp dispatcher thread. That
 * callback reports -4 for a transport failure, -6 for a non-200 status and -5 when copying the
 * body throws an IOException. Otherwise it passes the written file to onSuccess.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.sslSocketCompat as configure
import com.syvonix.lib.applet.ext.screen.setNeedCerts
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

class FileDownloader {
    companion object

    /**
     * Built on first use and shared by every download from this instance. Connect, read and write
     * each time out after 100 seconds, and the builder passes through the configure and
     * setNeedCerts extensions before build.
     */
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .configure().setNeedCerts().build()
    }

    fun downloadFile(url: String?, path: String?, name: String?, callback: FinCallback<File>) {
        if (url.isNullOrBlank()) {
            callback.onError(-1, "Url is $url")
            return
        }

        if (path.isNullOrBlank()) {
            callback.onError(-2, "File path is $path")
            return
        }

        if (name.isNullOrBlank()) {
            callback.onError(-3, "File name is $name")
            return
        }

        // The url!! cannot fail here because isNullOrBlank returned false above.
        // Request.Builder.url throws IllegalArgumentException for a string that is not an http or
        // https URL, and that throw reaches the caller rather than the callback.
        val request = Request.Builder()
                .url(url!!)
                .build()
        // path and name are smart-cast to non-null String by the checks above. The callback object
        // holds them until the response arrives.
        client.newCall(request).enqueue(FileDownloadCallback(callback, path, name))
    }

    class FileDownloadCallback(
            private val callback: FinCallback<File>,
            private val path: String,
            private val name: String
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // e.message can be null, so onError may receive a null message for code -4.
            callback.onError(-4, e.message)
        }

        /**
         * The status code is checked before the body is written to path/name, so a non-200 reply
         * leaves any existing file untouched.
         */
        override fun onResponse(call: Call, response: Response) {
            if (response.code() != 200) {
                FinAppTrace.d("FileDownloader", "statusCode : ${response.code()}")
                // Nothing reads the body on this early return, so it is closed here to release the
                // response.
                response.body()?.close()
                callback.onError(-6, response.message()?:"")
                return
            }
            // path is treated as a directory. If mkdirs cannot create it, opening the output
            // stream below throws, and the download ends with -5.
            val file = File(path)
            if (!file.exists()) {
                try {
                    file.mkdirs()
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }

            var inputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            var fin: File? = null
            try {
                // Copies the body in 4096-byte chunks until read returns -1. FileOutputStream
                // opens without append, so an existing file with the same name is overwritten.
                val byte = ByteArray(4096)
                var len: Int
                inputStream = response.body()!!.byteStream()
                fin = File(path, name)
                fileOutputStream = FileOutputStream(fin)
                do {
                    len = inputStream.read(byte)
                    if (len < 0) {
                        break
                    }
                    fileOutputStream.write(byte, 0, len)
                } while (true)
                fileOutputStream.flush()
            } catch (e: IOException) {
                // Clearing fin turns any read or write failure into the -5 result below.
                fin = null
                e.printStackTrace()
            } finally {
                // Runs on success and on failure, so both streams are closed either way.
                IoUtils.closeQuietly(inputStream, fileOutputStream)
            }
            val statusCode: Int = response.code()
            FinAppTrace.d("FileDownloader", "statusCode : $statusCode")
            if (statusCode == 200) {
                if (fin == null) {
                    callback.onError(
                            -5,
                            "File is null"
                    )
                } else {
                    callback.onSuccess(fin)
                }
            } else {
                val message: String = response.message()?:""
                callback.onError(-6, message)
            }
        }

    }
}
