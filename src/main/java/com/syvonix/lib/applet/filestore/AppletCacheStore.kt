/*
 * Keeps each FinApplet as its own encrypted JSON file named by its id, and reads go through the
 * inherited in-memory map, so an applet found once is later served from memory.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

class AppletCacheStore(
    context: Context
) : MemoryCacheStore<FinApplet>(context) {
    override fun keyOf(entity: FinApplet): String {
        return entity.id
    }

    override fun getDirectory(): String {
        return "/applet"
    }

    override fun parse(content: String): FinApplet? {
        return gson.fromJson(content, FinApplet::class.java)
    }

    fun getApplet(appId: String): FinApplet? = load(appId)

    fun saveApplet(applet: FinApplet) = save(applet)
}
