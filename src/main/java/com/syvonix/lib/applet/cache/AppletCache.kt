/*
 * Stores FinApplet records as encrypted JSON files under "/applet", named by applet id, with
 * MapCache's in-memory map in front when cacheEnabled is true.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

class AppletCache(context: Context, cacheEnabled: Boolean) :
    MapCache<FinApplet>(context, cacheEnabled) {

    override fun getSubDir(): String {
        return "/applet"
    }

    override fun keyOf(applet: FinApplet): String {
        return applet.id
    }

    override fun deserialize(content: String): FinApplet? {
        return gson.fromJson(content, FinApplet::class.java)
    }

    /**
     * After the first successful read, later lookups come from memory while caching is enabled.
     */
    fun getApplet(appId: String): FinApplet? = load(appId)

    fun saveApplet(applet: FinApplet) = save(applet)

}
