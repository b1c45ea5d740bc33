/*
 * Network images are downloaded once into a file named by the MD5 of the url, and that file is
 * reused while it is non-empty. File urls and plain paths are read where they lie. Every failure
 * ends in onLoadFailure: a blank url, an exception, a missing file or an image that cannot be
 * decoded. Callbacks run on the pool thread, not the main thread.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.OkHttpUtil
import okhttp3.Request
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads an image from a network url (cached as a file under the image loader folder), a file url
 * or a plain path, and hands it over as a bitmap, a drawable or the file itself.
 */
class ImageLoader private constructor(private val context: Context) {

    /**
     * load returns at once; fetch and deliver run on the shared pool.
     */
    fun load(url: String?, callback: ImageLoaderCallback<*>) {
        executor.execute {
            // Network and IO exceptions become a null file, so they end as onLoadFailure.
            val file = try {
                fetch(url)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            deliver(file, callback)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(file: File?, callback: ImageLoaderCallback<*>) {
        // A path that does not exist, or one that names a directory, ends here.
        if (file == null || !file.isFile) {
            callback.onLoadFailure()
            return
        }
        // A callback of none of the three known kinds is handed the file.
        when (callback) {
            is FileCallback -> callback.onLoadSuccess(file)
            is BitmapCallback, is DrawableCallback -> {
                // decodeFile gives null for data it cannot decode as an image.
                val bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath)
                when {
                    bitmap == null -> callback.onLoadFailure()
                    callback is BitmapCallback -> callback.onLoadSuccess(bitmap)
                    else -> (callback as DrawableCallback).onLoadSuccess(BitmapDrawable(context.resources, bitmap))
                }
            }
            else -> (callback as ImageLoaderCallback<File>).onLoadSuccess(file)
        }
    }

    private fun fetch(url: String?): File? {
        if (url.isNullOrBlank()) return null
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            "http", "https" -> download(url)
            "file" -> uri.path?.let { File(it) }
            else -> File(url)
        }
    }

    private fun download(url: String): File? {
        val dir = File(FinAppFileUtil.getImageLoaderDirPath(context))
        dir.mkdirs()
        // The whole url is hashed, so urls that differ only in their query are cached apart.
        val cached = File(dir, Md5Util.md5OfString(url))
        // An empty cached file counts as missing and is downloaded again.
        if (cached.isFile && cached.length() > 0) return cached
        // The call is synchronous and blocks the pool thread until the response arrives.
        val response = OkHttpUtil.getDefaultClient().newCall(Request.Builder().url(url).get().build()).execute()
        response.use {
            if (!it.isSuccessful) return null
            val body = it.body() ?: return null
            // The body goes to a temp file first, so an unfinished download never sits under the
            // cache name. The rename then puts it in place.
            val temp = File.createTempFile(cached.name, ".tmp", dir)
            body.byteStream().use { input -> temp.outputStream().use { output -> input.copyTo(output) } }
            return if (temp.renameTo(cached)) cached else null
        }
    }

    companion object {

        /**
         * The pool is shared by all loads: at most three run at once and the rest wait in a queue.
         */
        private val executor: ExecutorService = Executors.newFixedThreadPool(3)

        @Volatile
        private var instance: ImageLoader? = null

        fun get(context: Context): ImageLoader {
            // Double-checked locking on the volatile field creates one instance, and it keeps the
            // application context rather than the caller's context.
            return instance ?: synchronized(this) {
                instance ?: ImageLoader(context.applicationContext).also { instance = it }
            }
        }
    }
}
