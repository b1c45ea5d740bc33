/*
 * The base for offline package loaders. A process-wide registry merges concurrent requests for the
 * same package, keyed by its MD5, else its URL, else its file name. Callbacks queue under that key
 * until removePackageHandle drops the entry and notifies every callback except one. Subclasses are
 * created by class name and implement getPackageFile.
 */
package com.syvonix.lib.applet.modules.offline_package

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

abstract class AbsOfflinePackageFactory {

    companion object {

        @JvmStatic
        val packageHandleCache: ConcurrentHashMap<String, Vector<FinCallback<Package>>> =
            ConcurrentHashMap()

        @JvmStatic
        fun generateInstance(className: String): AbsOfflinePackageFactory? {
            return try {
                val aClass = Class.forName(className)
                // Needs a public no-argument constructor. Any failure, including a class that is
                // not a subclass, returns null.
                aClass.newInstance() as AbsOfflinePackageFactory
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    }

    internal fun isPackageHandling(pack: Package): Boolean {
        return (pack.fileMd5 ?: pack.fileUrl ?: pack.filename)?.let { key ->
            packageHandleCache.containsKey(key)
        } ?: false
    }

    internal fun recordPackageHandle(pack: Package, callback: FinCallback<Package>) {
        (pack.fileMd5 ?: pack.fileUrl ?: pack.filename)?.let { key ->
            (packageHandleCache[key]?.let {
                it
            } ?: Vector<FinCallback<Package>>().also {
                packageHandleCache[key] = it
            }).add(callback)
        }
    }

    internal fun removePackageHandle(pack: Package, errorMsg: String?, ignoreCallback: FinCallback<Package>) {
        (pack.fileMd5 ?: pack.fileUrl ?: pack.filename)?.let { key ->
            packageHandleCache.remove(key)?.let { handlers ->
                if (errorMsg == null) {
                    // Every handler except ignoreCallback gets the result, compared by equality.
                    // Errors below are always reported with code 0.
                    handlers.forEach {
                        if (it != ignoreCallback) {
                            it.onSuccess(pack)
                        }
                    }
                } else {
                    handlers.forEach {
                        if (it != ignoreCallback) {
                            it.onError(0, errorMsg)
                        }
                    }
                }
                handlers.clear()
            }
        }
    }

    internal fun verifyPackageFile(pack: Package, file: File): Boolean {
        return try {
            ZipFile(file).use { zipFile ->
                zipFile.getEntry(pack.name + ".js") != null && pack.pages?.all { page ->
                    if (page != null && page.startsWith("plugin://")) {
                        return@all true
                    } else return@all zipFile.getEntry(page + ".html") != null
                } ?: true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    abstract fun getPackageFile(
        activity: Activity,
        appInfo: FinAppInfo,
        pack: Package,
        finCallback: FinCallback<File>
    )

}
