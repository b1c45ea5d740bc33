package com.syvonix.lib.applet.pagecore

import android.webkit.URLUtil
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ext.screen.fileExt
import com.syvonix.lib.applet.ext.screen.toBase64
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.rest.model.Package
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Handler of Service Bridge
 */
internal class ServiceBridge(
    private val appConfig: AppConfig,
    private val pageCore: PageView,
    private val onEventListener: OnEventListener
) {

    /**
     * Lazy, so the PageView context is read on first use rather than at construction.
     */
    private val context by
        lazy {
            pageCore.context
        }

    fun notifySubscribeHandler(msg: String?, data: String?, webViewId: Int) {
        onEventListener.notifyServiceSubscribeHandler(msg, data, webViewId)
    }

    fun notifyLoadPackages(packages: List<Package>) {
        onEventListener.notifyServiceLoadPackageJs(packages)
    }

    fun loadImage(callId: String?, params: String?) {
        // Replies to the page with the image as a base64 data URI
        fun getImageData(src: String? = null, ext: String? = null, image: String? = null) {
            val data = "data:image/$ext;base64,$image"
            pageCore.subscribeHandler(callId, JSONObject().put("src", src).put("data", data).toString())
        }

        // With blank or missing params there is no src to echo, so the reply carries only the
        // default fields.
        if (params == null || params.isBlank()) {
            getImageData()
            return
        }

        try {
            val options = JSONObject(params)
            val src = options.optString("src")
            if (src == null || src.isBlank()) {
                getImageData(src)
                return
            }
            val ext = src.fileExt

            // The reply is sent later, from the loader callback; a failed load still replies, just
            // without image bytes.
            if (URLUtil.isNetworkUrl(src)) {
                ImageLoader.get(context).load(src, object : FileCallback {
                    override fun onLoadFailure() {
                        getImageData(src, ext)
                    }

                    override fun onLoadSuccess(file: File) {
                        getImageData(src, ext, file.toBase64())
                    }
                })
            } else if (src.startsWith("finfile://")) {
                val file = File(appConfig.getFinFileAbsolutePath(context, src))
                getImageData(src, ext, file.toBase64())
            } else {
                val basePath = appConfig.getMiniAppSourcePath(context)
                // Strips one leading slash before appending, e.g. base "/data/app/" with src
                // "/img/a.png" gives "/data/app/img/a.png".
                val path = "$basePath${src.removePrefix("/")}"
                val file = File(path)
                // Files that resolve outside the base folder get a reply with no image data
                // instead of being read.
                if (isInsideFolder(file, basePath)) {
                    getImageData(src, ext, file.toBase64())
                } else {
                    getImageData(src, ext)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            getImageData()
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; an empty base
     * means the current directory.
     */
    private fun isInsideFolder(file: File, basePath: String): Boolean {
        return try {
            val baseDir = File(if (basePath.isEmpty()) "." else basePath).canonicalFile
            val target = file.canonicalFile
            // Appending the separator stops "/base2/x" from matching base "/base"; a
            // canonicalization IOException counts as outside.
            target.path.startsWith(baseDir.path.trimEnd(File.separatorChar) + File.separator)
        } catch (e: IOException) {
            false
        }
    }
}
