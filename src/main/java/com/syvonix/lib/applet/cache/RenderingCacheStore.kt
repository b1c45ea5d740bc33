/*
 * Stores RenderingCache entries as encrypted JSON files under "/renderingcache", named by id, with
 * no memory layer, so every load reads the file.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

class RenderingCacheStore(context: Context) :
    FileStore<RenderingCache>(context) {

    override fun getSubDir(): String {
        return "/renderingcache"
    }

    override fun keyOf(entity: RenderingCache): String {
        return entity.id
    }

    override fun deserialize(content: String): RenderingCache? {
        return gson.fromJson(content, RenderingCache::class.java)
    }
}
