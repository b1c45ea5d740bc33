/*
 * Provides key/value storage for one applet on top of Android SharedPreferences, with every public
 * operation in a callback form and a synchronous form that returns a JSON string. The preference
 * file is named from the applet id plus the configured user id, fixed once in the constructor.
 * Writes are limited in two ways: key plus data may take at most 1MB, and the whole store at most
 * 10MB. Both are measured as the UTF-16 byte length of text. currentSize caches the store's total
 * and is recomputed after each write, remove or info call, and set to zero on clear.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.ui.DensityUtils
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StorageHandler(
    private val context: Context,
    private val syncApi: SyncApi,
    apiListener: ApiListener
) {
    companion object {
        // 10MB
        private const val MAX_SIZE_ALL: Long = 10 * 1024 * 1024
        // 1MB
        private const val MAX_SIZE_KEY: Long = 1 * 1024 * 1024
    }

    /**
     * Cached total size in bytes, as computed by computeSize; the write methods use it for a quick
     * refusal before doing the full check.
     */
    private var currentSize: Long = 0

    /**
     * Stays null when the applet id is null or blank; every operation except the two clear methods
     * then fails at once.
     */
    private var preferenceName: String? = null
    private var storageFile: File? = null

    init {
        val appId = apiListener.getAppInfo().appId
        val userId = AppletHolder.AppRuntime.getAppConfig().userId ?: ""
        if (!appId.isNullOrBlank()) {
            // The format call just passes the string through. With app id "A1" and user id "u9"
            // the name is "A1u9"; a missing user id adds nothing.
            preferenceName = String.format("%s", appId + userId)
        }
        currentSize = computeSize(preferenceName)
    }

    // 当前存储的全部数据按 UTF-16 编码后的字节数
    private fun computeSize(spName: String?) : Long {
        // Reads the preference file named by the field preferenceName, and sizes its current
        // contents.
        val sp = context.getSharedPreferences(preferenceName, 0)
        return sizeOf(sp.all)
    }

    private fun sizeOf(all: Map<String, *>?): Long {
        // Size is the UTF-16 byte count of the map's toString text, which includes braces, "=" and
        // ", ". Java's UTF-16 encoder also writes a 2-byte byte-order mark. So {a=b} is 5 chars,
        // giving 10 bytes plus 2, or 12.
        val totalSize = all?.toString()?.toByteArray(charset("UTF-16"))?.size
        return DensityUtils.orZero(totalSize).toLong()
    }

    // Size as computeSize would report it once key holds value.
    private fun sizeAfterPut(key: String, value: String): Long {
        // Copies the stored map and replaces the entry, so overwriting an existing key counts only
        // the new value and not both values.
        val all = HashMap<String, Any?>(context.getSharedPreferences(preferenceName, 0).all)
        all[key] = value
        return sizeOf(all)
    }

    // setStorage：键值对存储，单个key允许存储的最大数据长度为1MB，所有数据存储上限为10MB；
    // 超出限制时返回errMsg 提示
    fun setStorage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        if (preferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // A store already at 10MB refuses every write; otherwise the total that the write would
        // leave is checked further down.
        if (currentSize >= MAX_SIZE_ALL) {
            callback.onFail(JSONObject().put("errMsg", "$event:fail 所有数据存储上限为 10MB"))
            return
        }

        val key = param.optString("key")
        if (key.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val data = param.opt("data") ?: run {
            callback.onFail()
            return
        }

        // The per-key size is measured on key and data joined together. Key "k" with data "ab"
        // gives "kab": 6 bytes plus the 2-byte mark, 8 bytes, checked against 1048576.
        val dataSize = (key + data).toByteArray(charset("UTF-16")).size
        FinAppTrace.d("StorageModuleHandler", "setStorage dataSize : $dataSize")
        if (dataSize > MAX_SIZE_KEY) {
            callback.onFail(JSONObject().put("errMsg", "$event:fail 单个key允许存储的最大数据长度为 1MB"))
            return
        }
        // The total is checked with the new value already in place, so a write that would push the
        // store past 10485760 bytes is refused before anything is saved.
        if (sizeAfterPut(key, data.toString()) > MAX_SIZE_ALL) {
            callback.onFail(JSONObject().put("errMsg", "$event:fail 所有数据存储上限为 10MB"))
            return
        }

        // Every value is saved as its toString form, so numbers, booleans and JSON objects become
        // text; reads always report dataType "String".
        context.getSharedPreferences(preferenceName, 0)
            .edit()
            .putString(key, data.toString())
            .apply()
        // apply updates the in-memory preferences at once, so this recomputation already sees the
        // new value even though the disk write is still pending.
        currentSize = computeSize(preferenceName)
        FinAppTrace.d("StorageModuleHandler", "setStorage mCurSize : $currentSize")
        callback.onSuccess(null)
    }

    fun setStorageSync(
        event: String,
        param: JSONObject
    ): String? {
        if (preferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is $preferenceName")
        }

        // Same checks in the same order as setStorage; failures come back as the string from
        // syncApi.getFailureRes instead of through a callback.
        if (currentSize >= MAX_SIZE_ALL) {
            return syncApi.getFailureRes(event, "所有数据存储上限为 10MB")
        }

        val key = param.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }

        val data = param.opt("data") ?: run {
            return syncApi.getFailureRes(event, "data is null")
        }

        val dataSize = (key + data).toByteArray(charset("UTF-16")).size
        FinAppTrace.d("StorageModuleHandler", "setStorage dataSize : $dataSize")
        if (dataSize > MAX_SIZE_KEY) {
            return syncApi.getFailureRes(event, "单个key允许存储的最大数据长度为 1MB")
        }
        if (sizeAfterPut(key, data.toString()) > MAX_SIZE_ALL) {
            return syncApi.getFailureRes(event, "所有数据存储上限为 10MB")
        }

        context.getSharedPreferences(preferenceName, 0)
            .edit()
            .putString(key, data.toString())
            .apply()
        currentSize = computeSize(preferenceName)
        FinAppTrace.d("StorageModuleHandler", "setStorageSync mCurSize : $currentSize")
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        if (preferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val key = param.optString("key")
        if (key.isNullOrBlank()) {
            callback.onFail()
            return
        }

        try {
            val sp = context.getSharedPreferences(preferenceName, 0)
            // The contains check separates a missing key, which fails, from a key stored with an
            // empty string, which succeeds with data "".
            if (!sp.contains(key)) {
                callback.onFail(JSONObject().put("errMsg", "$event:fail data not found"))
                return
            }

            val data = sp.getString(key, "")

            callback.onSuccess(
                JSONObject()
                    .put("data", data)
                    .put("dataType", "String")
            )
        } catch (e: JSONException) {
            FinAppTrace.e("StorageModuleHandler", "getStorage assemble result exception!")
            callback.onFail()
        }
    }

    fun getStorageSync(
        event: String,
        param: JSONObject
    ): String? {
        if (preferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is $preferenceName")
        }

        val key = param.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }

        try {
            val sp = context.getSharedPreferences(preferenceName, 0)
            // A missing key yields the failure string "data not found" rather than a success
            // result with empty data.
            if (!sp.contains(key)) {
                return syncApi.getFailureRes(event, "data not found")
            }

            val data = sp.getString(key, "")

            return syncApi.getSuccessRes(event)
                .put("data", data)
                .put("dataType", "String")
                .toString()
        } catch (e: JSONException) {
            FinAppTrace.e("StorageModuleHandler", "getStorage assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    // 返回：
    // 1. keys String[]；
    // 2. currentSize 当前storage的大小（单位kb）；
    // 3. limitSize 限制存储的大小，默认10MB（单位kb）。
    fun getStorageInfo(
        event: String,
        callback: ICallback
    ) {
        if (preferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        try {
            val sp = context.getSharedPreferences(preferenceName, 0)
            val keys = sp?.all?.keys

            // Keys come from the current map, in the map's own iteration order.
            val keyList = JSONArray(keys)

            val result = JSONObject()
            // Sizes are sent in whole kilobytes, rounded down by integer division: 1500 bytes
            // reports 1, and the limit reports 10240.
            currentSize = computeSize(preferenceName)
            result.put("keys", keyList)
                .put("currentSize", currentSize / 1024)
                .put("limitSize", (MAX_SIZE_ALL / 1024).toInt())
            callback.onSuccess(result)
        } catch (e: JSONException) {
            FinAppTrace.e("StorageModuleHandler", "getStorageInfo assemble result exception!")
            callback.onFail()
        }
    }

    fun getStorageInfoSync(
        event: String
    ): String {
        if (preferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is $preferenceName")
        }
        try {
            val sp = context.getSharedPreferences(preferenceName, 0)
            val keys = sp?.all?.keys

            val keyList = JSONArray(keys)

            // Refreshes the cached size as a side effect, just as the callback form does.
            currentSize = computeSize(preferenceName)
            val result = syncApi.getSuccessRes(event)
                .put("keys", keyList)
                .put("currentSize", currentSize / 1024)
                .put("limitSize", (MAX_SIZE_ALL / 1024).toInt())
            return result.toString()
        } catch (e: JSONException) {
            FinAppTrace.e("StorageModuleHandler", "getStorageInfo assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    fun removeStorage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        if (preferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val key = param.optString("key")
        if (key.isNullOrBlank()) {
            callback.onFail()
            return
        }

        try {
            val sp = context.getSharedPreferences(preferenceName, 0)
            // Reads the old value before removing it, so the result carries what was stored, or ""
            // if the key was absent. Removing a missing key still succeeds.
            val data = sp.getString(key, "")
            sp.edit().remove(key).apply()
            // Recomputed after the remove so later size checks in the write methods see the space
            // that was freed.
            currentSize = computeSize(preferenceName)

            callback.onSuccess(JSONObject().put("data", data))
        } catch (e: JSONException) {
            FinAppTrace.e("StorageModuleHandler", "removeStorage assemble result exception!")
            // The size is recomputed on the error path too, because the remove may already have
            // been applied when building the result throws.
            currentSize = computeSize(preferenceName)
            callback.onFail()
        }
    }

    fun removeStorageSync(
        event: String,
        param: JSONObject
    ): String? {
        if (preferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is $preferenceName")
        }

        val key = param.optString("key")
        if (key.isNullOrBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }

        try {
            val sp = context.getSharedPreferences(preferenceName, 0)
            val data = sp.getString(key, "")
            // Same sequence as removeStorage: read the old value, remove the key, recompute the
            // size, then return the old value as data.
            sp.edit().remove(key).apply()
            currentSize = computeSize(preferenceName)

            FinAppTrace.d("StorageModuleHandler", "removeStorageSync mCurSize : $currentSize")
            return syncApi.getSuccessRes(event).put("data", data).toString()
        } catch (e: JSONException) {
            FinAppTrace.e("StorageModuleHandler", "removeStorage assemble result exception!")
            currentSize = computeSize(preferenceName)
            FinAppTrace.d("StorageModuleHandler", "removeStorageSync mCurSize : $currentSize")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    // 清空所有数据
    fun clearStorage(
        event: String,
        callback: ICallback
    ) {
        // Unlike the other operations, this does not check preferenceName first. It clears every
        // key in the preference file and resets the cached size to zero without measuring it.
        context.getSharedPreferences(preferenceName, 0)
            .edit()
            .clear()
            .apply()
        // Deletes storageFile only when that field is non-null.
        storageFile?.delete()
        currentSize = 0
        callback.onSuccess(null)
    }

    fun clearStorageSync(
        event: String
    ): String? {
        // Clears the store the same way as clearStorage, and returns the success string from
        // syncApi instead of calling a callback.
        context.getSharedPreferences(preferenceName, 0)
            .edit()
            .clear()
            .apply()
        storageFile?.delete()
        currentSize = 0
        return syncApi.getSuccessRes(event).toString()
    }
}
