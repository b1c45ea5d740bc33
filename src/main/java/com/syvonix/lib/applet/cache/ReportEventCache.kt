/*
 * Keeps ReportEvent entries in a list store under "/reportevent/" followed by apiUrl, keyed by
 * event id, and tracks how many events the list holds.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent

class ReportEventCache(context: Context, private val apiUrl: String) :
    ListFileStore<ReportEvent>(context) {

    /**
     * Null means unknown: loadFile or saveAll sets it, delete clears it, and add only increments a
     * known value, so null stays null.
     */
    private var count: Int? = null

    override fun loadFile(id: String): List<ReportEvent>? {
        return super.loadFile(id).also {
            count = it?.size
        }
    }

    fun add(entity: ReportEvent) {
        count = count?.plus(1)
        super.append(entity)
    }

    override fun saveAll(list: List<ReportEvent>) {
        count = list.size
        super.saveAll(list)
    }

    override fun delete(id: String) {
        count = null
        super.delete(id)
    }

    override fun getSubDir(): String {
        return "/reportevent/$apiUrl"
    }

    override fun getKey(event: ReportEvent): String {
        return event.id
    }

    override fun resolveKeyPath(content: String): ReportEvent? {
        return gson.fromJson(content, ReportEvent::class.java)
    }
}
