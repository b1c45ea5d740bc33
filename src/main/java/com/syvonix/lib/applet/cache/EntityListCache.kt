/*
 * Adds one in-memory copy of the ListFileStore list: it is set by loadFile or saveAll, cleared by
 * delete, and bypassed when cacheEnabled is false.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

/**
 * A cache for entity list
 *
 * @see DomainCrtCache
 */
abstract class EntityListCache<T : Any>(context: Context, private val cacheEnabled: Boolean = true) :
    ListFileStore<T>(context) {

    /**
     * Shared by all ids: once it is non-null, loadFile returns it for any id until delete clears
     * it.
     */
    private var cachedList: List<T>? = null

    override fun loadFile(id: String): List<T>? {
        if (!cacheEnabled) {
            return super.loadFile(id)
        }

        // A null result is stored too, so the next call reads the file again.
        return cachedList ?: super.loadFile(id).also {
            cachedList = it
        }
    }

    override fun saveAll(list: List<T>) {
        if (cacheEnabled) {
            cachedList = list
        }

        super.saveAll(list)
    }

    override fun delete(id: String) {
        cachedList = null
        super.delete(id)
    }
}
