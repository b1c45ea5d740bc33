package com.syvonix.lib.applet.ui

import com.syvonix.lib.applet.ext.screen.parseParams
import org.json.JSONObject

object ParamUtils {

    /**
     * True for null or an object without keys.
     */
    @JvmStatic
    fun isEmpty(param: JSONObject?): Boolean = param == null || param.length() < 1

    @JvmStatic
    fun isInvalid(param: JSONObject?): Boolean = isEmpty(param)

    @JvmStatic
    fun isInvalidParam(param: JSONObject?): Boolean = isEmpty(param)

    @JvmStatic
    fun isNullOrEmpty(param: JSONObject?): Boolean = isEmpty(param)

    /**
     * One string field of a JSON object text; [defaultValue] when the text is not an object or
     * lacks the field.
     */
    @JvmStatic
    fun optString(params: String?, key: String, defaultValue: String): String {
        if (params.isNullOrBlank()) return defaultValue
        return try {
            JSONObject(params).optString(key, defaultValue)
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * The view ids of a "[1,2]" text; empty when there are none.
     */
    @JvmStatic
    fun parseViewIds(viewIds: String?): IntArray = viewIds.parseParams() ?: IntArray(0)
}
