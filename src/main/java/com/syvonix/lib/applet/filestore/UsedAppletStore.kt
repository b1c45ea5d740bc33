package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.UsedApplet

/**
 * The applets the host has started: one record per applet id with its last use and use count.
 */
class UsedAppletStore(
    context: Context
) : CachedListStore<UsedApplet>(context) {

    override fun entityKey(entity: UsedApplet): String = entity.id

    override fun parseEntity(content: String): UsedApplet? {
        return gson.fromJson(content, UsedApplet::class.java)
    }

    override fun getDirectory(): String {
        return "/usedapplet"
    }
}
