/*
 * Exposes the applet storage calls in callback and synchronous forms, and forwards each of them
 * unchanged to a single StorageHandler. invoke routes the five callback-style names and invokeSync
 * routes the five Sync names. Each private method passes the event name and parameters straight
 * through to the handler. The handler is built lazily and receives this object and the
 * ApiListener, so all storage calls share one handler instance.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class StorageApi(context: Context, private val apiListener: ApiListener) : SyncApi(context) {

    /**
     * Created on first access, so constructing StorageApi does no storage work; every later call
     * reuses the same handler.
     */
    private val storageModuleHandler: StorageHandler by lazy {
        StorageHandler(context, this, apiListener)
    }

    companion object {
    }

    /**
     * Ten names are registered: each of the five operations appears once plainly and once with a
     * Sync suffix.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "setStorage",
            "setStorageSync",
            "getStorage",
            "getStorageSync",
            "getStorageInfo",
            "getStorageInfoSync",
            "removeStorage",
            "removeStorageSync",
            "clearStorage",
            "clearStorageSync"
        )
    }

    /**
     * Only the plain names are matched here; a Sync name reaching invoke is ignored and its
     * callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> {
                setStorage(event, param, callback)
            }
            "getStorage" -> {
                getStorage(event, param, callback)
            }
            "getStorageInfo" -> {
                getStorageInfo(event, callback)
            }
            "removeStorage" -> {
                removeStorage(event, param, callback)
            }
            "clearStorage" -> {
                clearStorage(event, callback)
            }
        }
    }

    /**
     * Returns the handler's string result directly; a name without the Sync suffix, such as
     * setStorage, hits the else branch and yields null.
     */
    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "setStorageSync" -> {
                setStorageSync(event, param)
            }
            "getStorageSync" -> {
                getStorageSync(event, param)
            }
            "getStorageInfoSync" -> {
                getStorageInfoSync(event)
            }
            "removeStorageSync" -> {
                removeStorageSync(event, param)
            }
            "clearStorageSync" -> {
                clearStorageSync(event)
            }
            else -> {
                null
            }
        }
    }

    private fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.setStorage(event, param, callback)
    }

    private fun setStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.setStorageSync(event, param)
    }

    private fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.getStorage(event, param, callback)
    }

    private fun getStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.getStorageSync(event, param)
    }

    private fun getStorageInfo(event: String, callback: ICallback) {
        storageModuleHandler.getStorageInfo(event, callback)
    }

    /**
     * This is the only sync path declared as a non-null String, so the handler's result is passed
     * back without a null case.
     */
    private fun getStorageInfoSync(event: String): String {
        return storageModuleHandler.getStorageInfoSync(event)
    }

    private fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.removeStorage(event, param, callback)
    }

    private fun removeStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.removeStorageSync(event, param)
    }

    private fun clearStorage(event: String, callback: ICallback) {
        storageModuleHandler.clearStorage(event, callback)
    }

    private fun clearStorageSync(event: String): String? {
        return storageModuleHandler.clearStorageSync(event)
    }
}
