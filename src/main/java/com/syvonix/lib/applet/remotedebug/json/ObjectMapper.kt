package com.syvonix.lib.applet.remotedebug.json

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * Turns a plain message object into JSON by its fields: each non-static field becomes a key,
 * null fields are left out, nested objects, maps, collections and arrays are converted in turn,
 * and JSONObject or JSONArray values are taken as they are.
 */
class ObjectMapper {

    fun <T> convertValue(value: Any, type: Class<T>): T {
        if (type != JSONObject::class.java) {
            throw IllegalArgumentException("Unsupported type: $type")
        }
        @Suppress("UNCHECKED_CAST")
        return toJson(value) as T
    }

    private fun toJson(value: Any?): Any? {
        return when (value) {
            null -> null
            is JSONObject, is JSONArray, is String, is Number, is Boolean, is Char -> value
            is Enum<*> -> value.name
            is Map<*, *> -> JSONObject().apply {
                value.forEach { (k, v) -> put(k.toString(), toJson(v)) }
            }
            is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
            is Array<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
            else -> objectToJson(value)
        }
    }

    private fun objectToJson(value: Any): JSONObject {
        val json = JSONObject()
        var type: Class<*>? = value.javaClass
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.isSynthetic || json.has(field.name)) {
                    continue
                }
                field.isAccessible = true
                json.put(field.name, toJson(field.get(value)))
            }
            type = type.superclass
        }
        return json
    }
}
