/*
 * Stores OkHttp cookies as JSON strings in a SharedPreferences file, one entry per cookie, keyed
 * by scheme, domain, path and name, so saving a cookie with an existing key replaces it. Until
 * setAppId is called the file is "CookiePersistence"; after it, "CookiePersistence_" plus the id.
 * With a null context prefs is null, and every method does nothing or returns an empty list.
 */
package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import org.json.JSONObject

/**
 * Keeps the persistent cookies in shared preferences, one file per applet (setAppId); without a
 * context nothing is kept.
 */
class SharedPrefsCookiePersistor(context: Context?) {

    private val appContext: Context? = context?.applicationContext ?: context

    private var prefs: SharedPreferences? = open(null)

    private fun open(appId: String?): SharedPreferences? =
        appContext?.getSharedPreferences("CookiePersistence" + (appId?.let { "_$it" } ?: ""), Context.MODE_PRIVATE)

    fun setAppId(appId: String?) {
        // Cookies saved under the previous file are not moved, so loadAll stops seeing them.
        prefs = open(appId)
    }

    private fun keyOf(cookie: Cookie) =
        (if (cookie.secure()) "https" else "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name()

    fun loadAll(): List<Cookie> {
        val all = prefs?.all ?: return emptyList()
        // Values that are not strings or fail to decode are skipped, and expiry is not checked
        // here.
        return all.values.mapNotNull { (it as? String)?.let(::decode) }
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs?.edit() ?: return
        cookies.forEach { editor.putString(keyOf(it), encode(it)) }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs?.edit() ?: return
        cookies.forEach { editor.remove(keyOf(it)) }
        editor.apply()
    }

    fun clear() {
        prefs?.edit()?.clear()?.apply()
    }

    private fun encode(cookie: Cookie): String = JSONObject()
        .put("name", cookie.name())
        .put("value", cookie.value())
        .put("expiresAt", cookie.expiresAt())
        .put("domain", cookie.domain())
        .put("path", cookie.path())
        .put("secure", cookie.secure())
        .put("httpOnly", cookie.httpOnly())
        .put("hostOnly", cookie.hostOnly())
        .toString()

    private fun decode(text: String): Cookie? = try {
        val json = JSONObject(text)
        val builder = Cookie.Builder()
            .name(json.getString("name"))
            .value(json.getString("value"))
            .expiresAt(json.getLong("expiresAt"))
            .path(json.getString("path"))
        val domain = json.getString("domain")
        // A missing flag reads as false, so the cookie gets the domain form.
        if (json.optBoolean("hostOnly")) builder.hostOnlyDomain(domain) else builder.domain(domain)
        if (json.optBoolean("secure")) builder.secure()
        if (json.optBoolean("httpOnly")) builder.httpOnly()
        builder.build()
    } catch (e: Exception) {
        // A missing or malformed field drops only this cookie, not the whole load.
        null
    }
}
