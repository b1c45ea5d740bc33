/*
 * Builds event keys by joining an event name and extra parts with commas, then running the text
 * through the license service's messageDigest. The service is looked up lazily, on the first
 * digest.
 */
package com.syvonix.lib.applet.license.digest

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import org.json.JSONObject

object EventDigest {

    private val service by lazy {
        FinoChatSDKCoreClient.getInstance().finoLicenseService()
    }

    private fun digest(content: String): String {
        return service.messageDigest(content)
    }

    /**
     * Only the JSON keys of attributes are appended, in the JSONObject's iteration order, not
     * their values; text that is not a JSON object throws JSONException. Example: "open", {"a":1},
     * "u" digests "open,a,u".
     */
    fun buildKey(event: String, attributes: String?, userID: String?): String {
        val builder = StringBuilder()
        builder.append(event)
        attributes?.apply {
            JSONObject(this).keys().apply {
                while (hasNext()) {
                    builder.append(",").append(next())
                }
            }
        }
        userID?.apply { builder.append(",").append(this) }
        return digest(builder.toString())
    }

    /**
     * Uses only the object's hashCode, so objects with equal hashes give the same key.
     */
    fun buildKeyForObject(event: String, any: Any?): String {
        val builder = StringBuilder()
        builder.append(event)
        any?.apply {
            builder.append(",")
                    .append(hashCode())
        }
        return digest(builder.toString())
    }

    fun buildKeyForInt(event: String, user: String?, any: Int): String {
        return buildKeyForInts(event, user, intArrayOf(any))
    }

    /**
     * user is parsed as a JSON object and its keys appended; each int is cut to a Short, so 70000
     * is written as 4464.
     */
    fun buildKeyForInts(event: String, user: String?, events: IntArray?): String {
        val builder = StringBuilder()
        builder.append(event)
        user?.apply {
            JSONObject(this).keys().apply {
                while (hasNext()) {
                    builder.append(",").append(next())
                }
            }
        }
        events?.forEach {
            builder.append(",").append(it.toShort())
        }
        return digest(builder.toString())
    }

}
