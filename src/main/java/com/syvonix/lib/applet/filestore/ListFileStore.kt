/*
 * Stores a list of entities in one file, one separately encrypted JSON entity per line, named by
 * listKey, which is the fixed id data unless overridden. Edits such as upsert and removeById read
 * the whole list, change it in memory and rewrite the file through saveAll, while append adds one
 * line without reading. The inherited whole-file save and load are mapped onto the list type
 * through keyOf, serialize and parse.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import android.util.Log

abstract class ListFileStore<T>(
    context: Context
) : EntityFileStore<List<T>>(context) {
    private val defaultId = "data"

    open fun loadAll(): List<T>? = loadList(defaultId)

    open fun append(entity: T) {
        val file = fileFor(defaultId)
        ensureFile(file)
        // Because each line is encrypted on its own, appending never has to decrypt or rewrite the
        // existing lines.
        file.appendText("${encrypt(gson.toJson(entity))}\n")
    }

    // Each non-blank line holds one separately encrypted entity
    open fun loadList(id: String): List<T>? {
        val file = fileFor(id)
        if (!file.exists()) return null

        return file.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull {
                parseEntity(decrypt(it))
            }
    }

    open fun saveAll(list: List<T>) {
        val file = fileFor(listKey(list))
        ensureFile(file)
        val content = list.joinToString("\n") { encrypt(serializeEntity(it)) }
        file.writeText("$content\n")
        Log.d("FileStore", "save ${file.absolutePath} $content")
    }

    fun upsert(entity: T) {
        val list = loadAll().orEmpty().toMutableList()
        // Matching by entityKey drops any entry with the same key, and the new one goes to the
        // end, e.g. a list [a, b, c] upserted with a new b becomes [a, c, b].
        list.removeAll { entityKey(it) == entityKey(entity) }
        list.add(entity)
        saveAll(list)
    }

    fun removeById(id: String) {
        val list = loadAll().orEmpty().toMutableList()
        list.removeAll { entityKey(it) == id }
        saveAll(list)
    }

    fun removeAll(list: List<T>) {
        val current = loadAll().orEmpty().toMutableList()
        val ids = list.map { entityKey(it) }
        current.removeAll { entityKey(it) in ids }
        saveAll(current)
    }

    open fun deleteDefault() = delete(defaultId)

    abstract fun entityKey(entity: T): String

    abstract fun parseEntity(content: String): T?

    open fun listKey(list: List<T>): String = defaultId
    open fun serializeEntity(entity: T): String = gson.toJson(entity)
    open fun serializeAll(list: List<T>): String = list.joinToString("\n") { gson.toJson(it) }

    override fun keyOf(entity: List<T>): String = listKey(entity)

    override fun serialize(entity: List<T>): String = serializeAll(entity)

    override fun parse(content: String): List<T> {
        return content.split("\n")
            .filter { it.isNotEmpty() }
            .mapNotNull { parseEntity(it) }
    }
}
