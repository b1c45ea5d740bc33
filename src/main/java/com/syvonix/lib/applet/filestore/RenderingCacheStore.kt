/*
 * Keeps each RenderingCache as its own encrypted JSON file under the rendering-cache directory,
 * named by its id, with no in-memory layer.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

class RenderingCacheStore(
    context: Context
) : EntityFileStore<RenderingCache>(context) {
    override fun keyOf(entity: RenderingCache): String = entity.id

    override fun getDirectory(): String = "/renderingcache"

    override fun parse(content: String): RenderingCache? {
        return gson.fromJson(content, RenderingCache::class.java)
    }
}
