/*
 * Adds one in-memory copy of the list on top of the file-backed list store; it is filled on first
 * load and replaced on every saveAll.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context

abstract class CachedListStore<T>(
    context: Context
) : ListFileStore<T>(context) {
    /**
     * One slot serves every id passed to loadList, so the first list read is returned until
     * saveAll replaces it or delete clears it to force a reread from disk.
     */
    private var cachedList: List<T>? = null

    override fun loadList(id: String): List<T>? {
        if (cachedList == null) {
            cachedList = super.loadList(id)
        }
        return cachedList
    }

    override fun saveAll(list: List<T>) {
        cachedList = list
        super.saveAll(list)
    }

    override fun delete(key: String) {
        cachedList = null
        super.delete(key)
    }
}
