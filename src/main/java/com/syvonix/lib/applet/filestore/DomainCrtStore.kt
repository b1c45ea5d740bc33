/*
 * Keeps the DomainCrt list for one organId in its own directory, keyed by domain, so upsert
 * replaces any entry with the same domain and reads go through the cached list.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(
    context: Context,
    private val organId: String
) : CachedListStore<DomainCrt>(context) {

    override fun entityKey(entity: DomainCrt): String = entity.domain

    override fun parseEntity(content: String): DomainCrt? {
        return gson.fromJson(content, DomainCrt::class.java)
    }

    override fun getDirectory(): String {
        return "/domaincrt/$organId"
    }

    fun getAll(): List<DomainCrt>? = loadAll()
}
