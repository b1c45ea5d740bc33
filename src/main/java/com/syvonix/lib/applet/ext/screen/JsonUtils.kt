/*
 * Extension helpers over org.json and Gson values: emptiness and key checks, list and int-array
 * conversion, and clamping a colour channel. Each helper stands alone, except that the Gson
 * emptiness check uses orZero from the number helpers.
 */
package com.syvonix.lib.applet.ext.screen

import com.google.gson.JsonElement
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

fun JSONObject.isEmpty() = length() < 1

@Suppress("UNCHECKED_CAST")
fun <T> JSONArray?.toList(): List<T>? {
    this ?: return null
    val list = arrayListOf<T>()
    if (length() < 1) return list
    for (i in 0 until length()) {
        get(i)?.let { list.add(it as T) }
    }
    return list
}

/**
 * Clamps to 0..255, so 300 becomes 255 and -5 becomes 0.
 */
fun JSONArray.getColorChannel(index: Int): Int = min(max(0, getInt(index)), 255)

/**
 * An empty key list gives false rather than true.
 */
fun JSONObject.hasNonNullValueKeys(vararg keys: String): Boolean = keys.isEmpty().not() && keys.all {
    return@all has(it) && !isNull(it)
}

fun JsonElement?.isEmpty(): Boolean {
    when {
        this == null || this.isJsonNull -> return true
        isJsonArray -> if (asJsonArray.size() == 0) {
            return true
        }
        isJsonObject -> if (asJsonObject?.entrySet()?.size.orZero() == 0) {
            return true
        }
        isJsonPrimitive -> if (asJsonPrimitive.toString().isBlank()) {
            return true
        }
        else -> return true
    }
    return false
}

/**
 * Reads a JSON number array such as "[1,2]"; null for null, blank or malformed text.
 */
fun String?.parseParams(): IntArray? {
    if (this.isNullOrBlank()) return null
    return try {
        val array = JSONArray(this)
        // A non-numeric element makes getInt throw, which the catch turns into null.
        IntArray(array.length()) { array.getInt(it) }
    } catch (e: Exception) {
        null
    }
}
