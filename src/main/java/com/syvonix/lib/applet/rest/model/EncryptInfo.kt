package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.utils.AesUtil
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.modules.common.gSon
import com.google.gson.JsonObject

internal data class EncryptInfo<T>(val encryptInfo: String) {
    // Decrypts with the MD5 of the secret key, then reads "data" and "uuid" from the JSON result
    @Suppress("UNCHECKED_CAST")
    fun decryptInfo(secretKey: String, cls: Class<*>): DecryptInfo<T> {
        val decryptStr = AesUtil.decrypt(encryptInfo, Md5Util.md5OfString(secretKey))
        val jsonObject = gSon.fromJson(decryptStr, JsonObject::class.java)
        // The cast is unchecked, so cls must be the class of T, or a ClassCastException appears
        // later where data is used.
        val data = gSon.fromJson(jsonObject.getAsJsonObject("data"), cls) as T
        // Throws if "uuid" is absent.
        val uuid = jsonObject.getAsJsonPrimitive("uuid").asString
        return DecryptInfo<T>(data, uuid)
    }
}
