/*
 * Builds comma-joined text from an event name plus optional data and returns its digest from the
 * license service, which is fetched from FinoChatSDKCoreClient on first use.
 */
package com.syvonix.lib.applet.h.digest

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import org.json.JSONObject

object LicenseHasher {

    private val service by lazy {
        FinoChatSDKCoreClient.getInstance().finoLicenseService()
    }

    fun signWithObject(event: String, value: Any?): String {
        val builder = StringBuilder()
        builder.append(event)
        if (value != null) {
            builder.append(",")
            // Only the value's hashCode is appended; for example, event "open" with value 5
            // becomes "open,5".
            builder.append(value.hashCode())
        }
        return digest(builder.toString())
    }

    fun signWithExtra(event: String, params: String?, extra: String?): String {
        val builder = StringBuilder()
        builder.append(event)
        if (params != null) {
            // Only the top-level keys of params are added, in JSONObject iteration order, never
            // their values; params must be JSON object text or JSONObject throws.
            JSONObject(params).keys().forEach {
                builder.append(",")
                builder.append(it)
            }
        }
        if (extra != null) {
            builder.append(",")
            builder.append(extra)
        }
        return digest(builder.toString())
    }

    fun signWithCodes(event: String, params: String?, codes: IntArray?): String {
        val builder = StringBuilder()
        builder.append(event)
        if (params != null) {
            JSONObject(params).keys().forEach {
                builder.append(",")
                builder.append(it)
            }
        }
        codes?.forEach {
            builder.append(",")
            // Each code is narrowed to Short first, so 65537 appends "1".
            builder.append(it.toShort())
        }
        return digest(builder.toString())
    }

    fun signWithCode(event: String, params: String?, code: Int): String {
        return signWithCodes(event, params, intArrayOf(code))
    }

    private fun digest(content: String): String {
        return service.messageDigest(content)
    }

}
