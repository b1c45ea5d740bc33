/*
 * Puts a synchronized in-memory map from id to entity in front of FileStore and keeps it in step
 * on save, delete and clearAll; when cacheEnabled is false, load and save skip the map.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import java.util.Collections
import java.util.HashMap

/**
 * A id-entity cache
 * id: key of the entity
 *
 * @see AppletCache
 * @see PrivacySettingCache
 */
abstract class MapCache<T>(context: Context, private val cacheEnabled: Boolean = true) :
    FileStore<T>(context) {
    private val cache: MutableMap<String, T> = Collections.synchronizedMap(HashMap<String, T>())

    @Synchronized
    override fun load(id: String): T? {
        if (!cacheEnabled) {
            return super.load(id)
        }

        // Only entities that are found get stored, so a missing id goes to disk on every call.
        return cache[id] ?: super.load(id)?.also { entity ->
            cache[id] = entity
        }
    }

    /**
     * With update true, this rereads the file and refreshes the map entry instead of using the
     * cached copy.
     */
    @Synchronized
    fun getOrLoad(id: String, update: Boolean): T? {
        return if (update) {
            super.load(id)?.also {
                cache[id] = it
            }
        } else {
            load(id)
        }
    }

    @Synchronized
    override fun save(entity: T) {
        if (cacheEnabled) {
            cache[keyOf(entity)] = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun delete(id: String) {
        cache.remove(id)
        super.delete(id)
    }

    @Synchronized
    override fun clearAll() {
        cache.clear()
        super.clearAll()
    }
}
