/*
 * Keeps a list of entities in one file, one encrypted JSON entity per line. append adds a line
 * without reading the file. upsert and the remove methods read the whole list through getAll,
 * change it in memory and rewrite the file with saveAll. getKey decides which entries count as the
 * same.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import android.util.Log

abstract class ListFileStore<T : Any>(context: Context) : FileStore<List<T>>(context) {

    private val storeDir = "data"

    abstract fun getKey(entity: T): String

    abstract fun resolveKeyPath(content: String): T?

    open fun getAll(): List<T>? = loadFile(storeDir)

    open fun append(entity: T) {
        val storeFile = fileFor(storeDir).also { ensureFile(it) }
        val json = gson.toJson(entity)
        val line = encrypt(json)
        storeFile.appendText("$line\n")
    }

    // Each non-blank line of the file holds one encrypted entity.
    open fun loadFile(id: String): List<T>? {
        val file = fileFor(id)
        // A missing file gives null, not an empty list; the list-changing methods treat it as
        // empty through orEmpty.
        if (!file.exists()) {
            return null
        }
        return file.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { resolveKeyPath(decrypt(it)) }
    }

    open fun saveAll(entities: List<T>) {
        // keyOf always returns storeDir, so every save rewrites the same file that append
        // and getAll use.
        val storeFile = fileFor(keyOf(entities)).also { ensureFile(it) }
        val content = entities.joinToString("\n") { encrypt(toJson(it)) }
        // The trailing newline lets a later append start its own line. An empty list leaves only a
        // blank line, which loadFile skips.
        storeFile.writeText("$content\n")
        Log.d("FileStore", "save " + storeFile.absolutePath + ' ' + content)
    }

    fun upsert(entity: T) {
        val list = getAll().orEmpty().toMutableList()
        // Entries match by key, so the new entity goes to the end: with keys [a, b, c], upserting
        // b gives [a, c, b].
        list.removeAll { getKey(it) == getKey(entity) }
        list.add(entity)
        saveAll(list)
    }

    fun removeById(id: String) {
        val list = getAll().orEmpty().toMutableList()
        list.removeAll { getKey(it) == id }
        saveAll(list)
    }

    fun removeWhere(predicate: (T) -> Boolean) {
        val list = getAll().orEmpty().toMutableList()
        list.removeAll(predicate)
        saveAll(list)
    }

    fun removeAll(entities: List<T>) {
        val list = getAll().orEmpty().toMutableList()
        list.removeAll { entities.map(::getKey).contains(getKey(it)) }
        saveAll(list)
    }

    open fun clear() {
        delete(storeDir)
    }

    override fun keyOf(entity: List<T>): String {
        return storeDir
    }

    override fun deserialize(content: String): List<T> {
        return content.split("\n")
            .filter { it.isNotEmpty() }
            .mapNotNull { resolveKeyPath(it) }
    }

    override fun serialize(entity: List<T>): String {
        return entity.joinToString("\n") { gson.toJson(it) }
    }

    open fun toJson(entity: T): String {
        return gson.toJson(entity)
    }

}
