package com.syvonix.lib.applet.network.cookiejar

import com.syvonix.lib.applet.network.cookiejar.cache.MemoryCookieStore
import com.syvonix.lib.applet.rest.cookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * The applet's cookie jar: cookies live in memory, the persistent ones are also kept by the
 * persistor (per applet, see setAppId); expired cookies are dropped when requests are made.
 */
class PersistentCookieJar(
    private val cache: MemoryCookieStore,
    private val persistor: SharedPrefsCookiePersistor
) : CookieJar {

    init {
        cache.addAll(persistor.loadAll())
    }

    @Synchronized
    fun setAppId(appId: String?) {
        persistor.setAppId(appId)
        cache.clear()
        cache.addAll(persistor.loadAll())
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        persistor.saveAll(cookies.filter { it.persistent() })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val expired = ArrayList<Cookie>()
        val valid = ArrayList<Cookie>()
        for (cookie in cache) {
            if (cookie.expiresAt() < now) {
                expired.add(cookie)
            } else if (cookie.matches(url)) {
                valid.add(cookie)
            }
        }
        expired.forEach { cache.remove(it) }
        persistor.removeAll(expired)
        return valid
    }

    @Synchronized
    fun clear() {
        cache.clear()
        persistor.clear()
    }
}
