/*
 * Keeps one used-applet record per applet and user, copying the applet's id, last-used time and
 * use count.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

class UsedAppletStore(
    context: Context,
    useCache: Boolean
) : EntityListCache<UsedApplet>(context, useCache) {

    fun markUsed(applet: FinApplet, userId: String) {
        upsert(UsedApplet(applet.id, applet.timeLastUsed, applet.numberUsed, userId))
    }

    override fun getKey(entity: UsedApplet): String {
        // A null userId counts as empty, so id "a1" with user "u2" gives the key "a1u2".
        return entity.id + (entity.userId ?: "")
    }

    override fun resolveKeyPath(content: String): UsedApplet? {
        return gson.fromJson(content, UsedApplet::class.java)
    }

    override fun getSubDir(): String {
        return "/usedapplet"
    }
}
