/*
 * Puts a key-to-entity map in front of the file store. Loads fill it on a miss, saves and deletes
 * update it before touching disk, and clear empties both.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import java.util.Collections
import java.util.HashMap

abstract class MemoryCacheStore<T>(
    context: Context
) : EntityFileStore<T>(context) {
    private val cache = Collections.synchronizedMap(HashMap<String, T>())

    @Synchronized
    override fun load(key: String): T? {
        var cache = cache[key]
        if (cache == null) {
            // A miss on disk returns null without caching anything, so the next call checks the
            // file again.
            cache = super.load(key) ?: return null
            this.cache[key] = cache
        }
        return cache
    }

    @Synchronized
    override fun save(entity: T) {
        cache[keyOf(entity)] = entity
        super.save(entity)
    }

    @Synchronized
    override fun delete(key: String) {
        cache.remove(key)
        super.delete(key)
    }

    @Synchronized
    override fun clear() {
        cache.clear()
        super.clear()
    }
}
