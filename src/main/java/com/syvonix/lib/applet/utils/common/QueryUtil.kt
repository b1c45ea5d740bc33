package com.syvonix.lib.applet.utils.common

object QueryUtil {

    /**
     * "a=1&b=2" as {a=1, b=2}; pairs without a key or a value are skipped.
     */
    @JvmStatic
    fun toMap(query: String): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (pair in query.split("&")) {
            val index = pair.indexOf("=")
            if (index > 0 && index < pair.length - 1) {
                map[pair.substring(0, index)] = pair.substring(index + 1)
            }
        }
        return map
    }
}
