/*
 * Backs a key-value storage API for one app on an Android SharedPreferences file named by the app
 * id. Each operation comes as a callback form reporting through ICallback and a sync form
 * returning the JSON string built by SyncApi, and each pair runs the same checks in the same
 * order. Writes are capped at 1MB per entry and 10MB in total, both measured as UTF-16 byte
 * lengths. currentSize caches the total: it is recomputed after each write, removal and info
 * query, and reset to zero on clear.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class StorageHandler(
    private val context: Context,
    private val syncApi: SyncApi,
    apiListener: ApiListener
) {

    companion object {
        /**
         * Total cap of 10485760 bytes, which the info calls report as 10240 after dividing by
         * 1024.
         */
        private const val STORAGE_LIMIT_SIZE = 10 * 1024 * 1024
        /**
         * Per-entry cap of 1048576 bytes, checked against the UTF-16 length of key and data
         * together, not the value alone.
         */
        private const val STORAGE_LIMIT_SIZE_PER_KEY = 1024 * 1024
    }

    /**
     * Cached total in bytes, as given by calculateSize. The setters read it only for their early
     * 10MB refusal, so it must be refreshed after every change.
     */
    private var currentSize = 0L
    private var preferenceName: String? = null

    private var storageFile: File? = null

    // Size is the UTF-16 byte length of the preferences' string form
    private fun calculateSize(name: String?): Long {
        return sizeOf(context.getSharedPreferences(name, Context.MODE_PRIVATE).all)
    }

    /**
     * Java's UTF-16 encoder prepends a 2-byte byte-order mark. An empty map, whose string is "{}",
     * therefore measures 6 bytes, and every figure carries those 2 extra bytes.
     */
    private fun sizeOf(all: Map<String, *>?): Long =
        all?.toString()?.toByteArray(Charsets.UTF_16)?.size.orZero().toLong()

    // Size as calculateSize would report it once key holds value
    private fun sizeAfterPut(key: String, value: String): Long {
        // Copies the map so the trial put leaves the live preferences untouched. An existing entry
        // for key is replaced in the copy, so overwriting a large value with a smaller one can
        // pass even near the cap.
        val all = HashMap<String, Any?>(context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).all)
        all[key] = value
        return sizeOf(all)
    }

    init {
        val appId = apiListener.getAppConfig().appId
        // With a null or blank app id, preferenceName stays null, and every operation except the
        // two clears fails at its first check.
        if (!appId.isNullOrBlank()) {
            // Formatting with a bare %s yields the app id unchanged.
            preferenceName = String.format("%s", appId)
        }
        // Measures whatever the file already holds from earlier sessions, so the 10MB gate applies
        // from the first write.
        currentSize = calculateSize(preferenceName)
    }

    fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        if (preferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // A store already at 10MB refuses every write; otherwise the total that the write would
        // leave is checked further down.
        if (currentSize >= STORAGE_LIMIT_SIZE) {
            callback.onFail(JSONObject().put("errMsg", event + ":fail 所有数据存储上限为 10MB"))
            return
        }

        // optString gives an empty string for a missing key, which the blank check below rejects.
        val key = param.optString("key")

        if (key.isBlank()) {
            callback.onFail()
            return
        }

        // opt returns null only when data is absent. A JSON null arrives as JSONObject.NULL,
        // passes this check and is stored as its string form.
        val data = param.opt("data")
        if (data == null) {
            callback.onFail()
            return
        }

        // Example: key "k" and data "v" give "kv", encoded as 2 bytes of byte-order mark plus 4,
        // so 6. Non-string data such as a nested JSONObject is measured by its JSON text.
        val dataSize = (key + data).toByteArray(Charsets.UTF_16).size
        FinAppTrace.d("StorageModuleHandler", "setStorage dataSize : $dataSize")
        if (dataSize > STORAGE_LIMIT_SIZE_PER_KEY) {
            callback.onFail(JSONObject().put("errMsg", event + ":fail 单个key允许存储的最大数据长度为 1MB"))
            return
        }
        // The per-entry check alone cannot keep the total under 10MB, so the whole map is
        // re-measured as it would look after this write.
        if (sizeAfterPut(key, data.toString()) > STORAGE_LIMIT_SIZE) {
            callback.onFail(JSONObject().put("errMsg", event + ":fail 所有数据存储上限为 10MB"))
            return
        }

        // Every value is stored as a string whatever its JSON type, which is why the getters
        // report dataType as String.
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit()
            .putString(key, data.toString())
            .apply()
        // apply updates the in-memory map at once and writes to disk later, so this re-measure
        // already includes the new entry.
        currentSize = calculateSize(preferenceName)
        FinAppTrace.d("StorageModuleHandler", "setStorage mCurSize : $currentSize")
        callback.onSuccess(null)
    }

    /**
     * Same checks in the same order as setStorage, but each failure returns a getFailureRes
     * message instead of calling back.
     */
    fun setStorageSync(event: String, param: JSONObject): String? {
        if (preferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(
                event, "mPreferenceName is $preferenceName"
            )
        }

        if (currentSize >= STORAGE_LIMIT_SIZE) {
            return syncApi.getFailureRes(
                event, "所有数据存储上限为 10MB"
            )
        }

        val key = param.optString("key")

        if (key.isBlank()) {
            return syncApi.getFailureRes(
                event, "key is $key"
            )
        }

        val data = param.opt("data")
        if (data == null) {
            return syncApi.getFailureRes(
                event, "data is $data"
            )
        }

        val dataSize = (key + data).toByteArray(Charsets.UTF_16).size
        FinAppTrace.d("StorageModuleHandler", "setStorage dataSize : $dataSize")
        if (dataSize > STORAGE_LIMIT_SIZE_PER_KEY) {
            return syncApi.getFailureRes(
                event, "单个key允许存储的最大数据长度为 1MB"
            )
        }
        if (sizeAfterPut(key, data.toString()) > STORAGE_LIMIT_SIZE) {
            return syncApi.getFailureRes(
                event, "所有数据存储上限为 10MB"
            )
        }

        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit()
            .putString(key, data.toString())
            .apply()
        currentSize = calculateSize(preferenceName)
        FinAppTrace.d("StorageModuleHandler", "setStorageSync mCurSize : $currentSize")
        return syncApi.getSuccessRes(event).toString()
    }

    fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        if (preferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val key = param.optString("key")

        if (key.isBlank()) {
            callback.onFail()
            return
        }

        try {
            val sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            // Checking contains first separates a missing key, reported as data not found, from a
            // stored empty string, which getString would also return.
            if (!sp.contains(key)) {
                callback.onFail(JSONObject().put("errMsg", "$event:fail data not found"))
                return
            }

            val result = sp.getString(key, "")

            callback.onSuccess(
                JSONObject()
                    .put("data", result)
                    .put("dataType", "String")
            )
        } catch (e: JSONException) {
            FinAppTrace.e(
                "StorageModuleHandler",
                "getStorage assemble result exception!"
            )
            callback.onFail()
        }
    }

    fun getStorageSync(event: String, param: JSONObject): String? {
        if (preferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(
                event, "mPreferenceName is $preferenceName"
            )
        }

        val key = param.optString("key")

        if (key.isBlank()) {
            return syncApi.getFailureRes(
                event, "key is $key"
            )
        }

        return try {
            val sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            if (!sp.contains(key)) {
                // This return leaves the function directly with the failure string instead of
                // becoming the value of the try expression.
                return syncApi.getFailureRes(
                    event, "data not found"
                )
            }

            val result = sp.getString(key, "")

            syncApi.getSuccessRes(event)
                .put("data", result)
                .put("dataType", "String")
                .toString()
        } catch (e: JSONException) {
            FinAppTrace.e(
                "StorageModuleHandler",
                "getStorage assemble result exception!"
            )
            syncApi.getFailureRes(
                event, e.localizedMessage
            )
        }
    }

    fun getStorageInfo(event: String, callback: ICallback) {
        if (preferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }

        try {
            val sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            // Keys follow the map's iteration order and are not sorted.
            val keys = JSONArray(sp?.all?.keys)

            val result = JSONObject()
            // Refreshes the cache before reporting. Sizes go out in whole kilobytes by integer
            // division, so 5000 bytes become 4.
            currentSize = calculateSize(preferenceName)
            result.put("keys", keys)
                .put("currentSize", currentSize / 1024)
                .put("limitSize", STORAGE_LIMIT_SIZE / 1024)
            callback.onSuccess(result)
        } catch (e: JSONException) {
            FinAppTrace.e(
                "StorageModuleHandler",
                "getStorageInfo assemble result exception!"
            )
            callback.onFail()
        }
    }

    fun getStorageInfoSync(event: String): String {
        if (preferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(
                event, "mPreferenceName is $preferenceName"
            )
        }

        return try {
            val sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val keys = JSONArray(sp?.all?.keys)

            currentSize = calculateSize(preferenceName)
            syncApi.getSuccessRes(event)
                .put("keys", keys)
                .put("currentSize", currentSize / 1024)
                .put("limitSize", STORAGE_LIMIT_SIZE / 1024)
                .toString()
        } catch (e: JSONException) {
            FinAppTrace.e(
                "StorageModuleHandler",
                "getStorageInfo assemble result exception!"
            )
            syncApi.getFailureRes(
                event, e.localizedMessage
            )
        }
    }

    fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        if (preferenceName.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val key = param.optString("key")

        if (key.isBlank()) {
            callback.onFail()
            return
        }

        try {
            val sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            // The value is read before removal so the response can carry it. A key that was never
            // stored still succeeds, with data set to an empty string.
            val result = sp.getString(key, "")
            sp.edit().remove(key).apply()
            currentSize = calculateSize(preferenceName)

            callback.onSuccess(
                JSONObject().put("data", result)
            )
        } catch (e: JSONException) {
            FinAppTrace.e(
                "StorageModuleHandler",
                "removeStorage assemble result exception!"
            )
            currentSize = calculateSize(preferenceName)
            callback.onFail()
        }
    }

    fun removeStorageSync(event: String, param: JSONObject): String? {
        if (preferenceName.isNullOrBlank()) {
            return syncApi.getFailureRes(
                event, "mPreferenceName is $preferenceName"
            )
        }

        val key = param.optString("key")

        if (key.isBlank()) {
            return syncApi.getFailureRes(
                event, "key is $key"
            )
        }

        return try {
            val sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val result = sp.getString(key, "")
            // Removal bypasses the 10MB gate, so a store that refuses writes can drop back under
            // the limit this way.
            sp.edit().remove(key).apply()
            currentSize = calculateSize(preferenceName)
            FinAppTrace.d("StorageModuleHandler", "removeStorageSync mCurSize : $currentSize")

            syncApi.getSuccessRes(event)
                .put("data", result)
                .toString()
        } catch (e: JSONException) {
            FinAppTrace.e(
                "StorageModuleHandler",
                "removeStorage assemble result exception!"
            )
            currentSize = calculateSize(preferenceName)
            FinAppTrace.d("StorageModuleHandler", "removeStorageSync mCurSize : $currentSize")
            syncApi.getFailureRes(
                event, e.localizedMessage
            )
        }
    }

    fun clearStorage(event: String, callback: ICallback) {
        // Sets the cache to zero directly rather than re-measuring, so the next setter passes the
        // early gate even though an empty map measures 6 bytes.
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().clear().apply()
        storageFile?.delete()
        currentSize = 0L
        callback.onSuccess(null)
    }

    fun clearStorageSync(event: String): String? {
        // Same steps as clearStorage, returning the success string from getSuccessRes instead of
        // calling back.
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().clear().apply()
        storageFile?.delete()
        currentSize = 0L
        return syncApi.getSuccessRes(event).toString()
    }
}
