package com.syvonix.lib.applet.network.cookiejar.cache

import okhttp3.Cookie

/**
 * The cookies in memory, one per name, domain and path (a newer cookie replaces an older one).
 */
class MemoryCookieStore : Iterable<Cookie> {

    private val cookies = LinkedHashMap<String, Cookie>()

    private fun keyOf(cookie: Cookie) =
        "${cookie.name()}|${cookie.domain()}|${cookie.path()}|${cookie.secure()}|${cookie.hostOnly()}"

    @Synchronized
    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies[keyOf(it)] = it }
    }

    @Synchronized
    fun remove(cookie: Cookie) {
        cookies.remove(keyOf(cookie))
    }

    @Synchronized
    fun clear() {
        cookies.clear()
    }

    @Synchronized
    override fun iterator(): Iterator<Cookie> = ArrayList(cookies.values).iterator()
}
