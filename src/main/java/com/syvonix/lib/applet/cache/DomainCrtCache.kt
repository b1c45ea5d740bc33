/*
 * Keeps the DomainCrt entries for one organId in a list store under "/domaincrt/<organId>", with
 * EntityListCache's in-memory list always on.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtCache(context: Context, private val organId: String) : EntityListCache<DomainCrt>(context) {

    override fun getSubDir(): String {
        return "/domaincrt/$organId"
    }

    override fun getKey(crt: DomainCrt): String {
        return crt.domain
    }

    /**
     * Parses one JSON entry into a DomainCrt.
     */
    override fun resolveKeyPath(content: String): DomainCrt? {
        return gson.fromJson(content, DomainCrt::class.java)
    }

}
