/*
 * Exposes key-value storage operations to applets by mapping event names onto a lazily built
 * StorageModuleHandler. Names ending in Sync go through the invoke overload that returns a String,
 * and the others go through the overload that takes an ICallback. Each private method only
 * forwards the event, param and callback to the handler method of the same name.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class StorageApi(context: Context, private val apiListener: ApiListener) : SyncApi(context) {

    /**
     * Built on first use, so constructing the API creates no handler; the handler receives this
     * API and the same listener the API was built with.
     */
    private val storageModuleHandler by lazy {
        StorageModuleHandler(context, this, apiListener)
    }

    companion object {
    }

    /**
     * Ten names in five pairs. The Sync half is answered by the returning invoke and the rest by
     * the callback invoke, so a name added here needs a branch in the matching overload.
     */
    override fun apis(): Array<String> = arrayOf(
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

    /**
     * Returns the handler's String for the five Sync names and null for any other name, including
     * the asynchronous ones; for example, getStorage here yields null without touching storage.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            "setStorageSync" -> setStorageSync(event, param)
            "getStorageSync" -> getStorageSync(event, param)
            "getStorageInfoSync" -> getStorageInfoSync(event)
            "removeStorageSync" -> removeStorageSync(event, param)
            "clearStorageSync" -> clearStorageSync(event)
            else -> null
        }
    }

    /**
     * Names not matched here, including every Sync name, fall through silently, and the callback
     * is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> setStorage(event, param, callback)
            "getStorage" -> getStorage(event, param, callback)
            "getStorageInfo" -> getStorageInfo(event, callback)
            "removeStorage" -> removeStorage(event, param, callback)
            "clearStorage" -> clearStorage(event, callback)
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

    private fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        storageModuleHandler.removeStorage(event, param, callback)
    }

    private fun removeStorageSync(event: String, param: JSONObject): String? {
        return storageModuleHandler.removeStorageSync(event, param)
    }

    /**
     * Like clearStorage, this passes no param, because the dispatch drops the request JSON for
     * info and clear calls.
     */
    private fun getStorageInfo(event: String, callback: ICallback) {
        return storageModuleHandler.getStorageInfo(event, callback)
    }

    private fun getStorageInfoSync(event: String): String? {
        return storageModuleHandler.getStorageInfoSync(event)
    }

    private fun clearStorage(event: String, callback: ICallback) {
        storageModuleHandler.clearStorage(event, callback)
    }

    private fun clearStorageSync(event: String): String? {
        return storageModuleHandler.clearStorageSync(event)
    }

}
