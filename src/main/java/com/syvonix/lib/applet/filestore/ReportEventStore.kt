/*
 * Keeps ReportEvent records for one server as lines of a single list file and tracks how many are
 * stored without rereading the file.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent

class ReportEventStore(
    context: Context,
    private val apiUrl: String
) : ListFileStore<ReportEvent>(context) {
    override fun entityKey(entity: ReportEvent): String = entity.id

    /**
     * Null means unknown, and addEvent only counts up from a known value, so the count stays null
     * until a load or saveAll sets it.
     */
    private var eventCount: Int? = null

    override fun loadList(id: String): List<ReportEvent>? {
        val list = super.loadList(id)
        eventCount = list?.size
        return list
    }

    fun addEvent(entity: ReportEvent) {
        eventCount = eventCount?.plus(1)
        append(entity)
    }

    override fun saveAll(list: List<ReportEvent>) {
        eventCount = list.size
        super.saveAll(list)
    }

    override fun delete(key: String) {
        eventCount = null
        super.delete(key)
    }

    override fun parseEntity(content: String): ReportEvent? {
        return gson.fromJson(content, ReportEvent::class.java)
    }

    override fun getDirectory(): String {
        return "/reportevent/$apiUrl"
    }
}
