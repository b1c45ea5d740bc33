/*
 * Keeps each entity in its own encrypted JSON file at filesDir + rootDir + getSubDir() + "/" +
 * key; subclasses supply the subdirectory, the key and the parsing. save serializes with Gson,
 * passes the text through encrypt (the SDK license service's encodeSMContent) and writes the file.
 * load reverses these steps and returns null for an empty id or a missing file. listAll and
 * clearAll walk the subdirectory and call load or delete with each file name, which works because
 * save names each file by keyOf. load, listAll, save, delete and clearAll are synchronized on the
 * instance, and subclass overrides such as MapCache's run inside these loops.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.StorageUtil
import com.google.gson.Gson
import java.io.File

/**
 * Stores each entity as an encrypted file under the app's files directory
 */
abstract class FileStore<T>(private val context: Context) {

    protected val gson: Gson = gSon
    /**
     * Lazy, so StorageUtil is first asked when a path is built, not when the store is constructed.
     */
    protected val rootDir by lazy { "/${StorageUtil.getStorageDirName()}/store" }

    abstract fun getSubDir(): String
    abstract fun keyOf(entity: T): String
    abstract fun deserialize(content: String): T?

    open fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    /**
     * Example: with subdirectory "/applet" and id "a1", the file is "<rootDir>/applet/a1" under
     * context.filesDir.
     */
    protected fun fileFor(id: String): File {
        val keyPath = resolveKeyPath(id)
        return File(context.filesDir, "$rootDir/$keyPath")
    }

    private fun resolveKeyPath(id: String): String {
        val subDir = getSubDir()
        return "$subDir/$id"
    }

    /**
     * Creates missing parent directories so the write that follows has somewhere to go; an
     * existing file is left unchanged.
     */
    protected fun ensureFile(file: File) {
        if (file.parentFile?.exists() != true) {
            file.parentFile?.mkdirs()
        }

        if (file.exists().not()) {
            file.createNewFile()
        }
    }

    @Synchronized
    protected fun encrypt(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService()
            .encodeSMContent(content, content.length)
    }

    @Synchronized
    protected fun decrypt(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService()
            .decodeSMContent(content, content.length)
    }

    @Synchronized
    open fun load(id: String): T? {
        if (id.isEmpty()) {
            return null
        }

        val file = fileFor(id)
        if (file.exists().not()) {
            return null
        }

        val content = decrypt(file.readText())

        return deserialize(content)
    }

    @Synchronized
    open fun listAll(): List<T>? {
        val subDir = getSubDir()
        val dir = File(context.filesDir, "$rootDir$subDir")
        if (!dir.isDirectory) {
            // Not a directory
            return null
        }

        val files = dir.listFiles() ?: return null
        val result = mutableListOf<T>()
        // Files that deserialize to null are skipped, so the result can be shorter than the file
        // count.
        files.forEach { file ->
            load(file.name)?.let { entity ->
                result.add(entity)
            }
        }
        return result
    }

    @Synchronized
    open fun save(entity: T) {
        fileFor(keyOf(entity)).let { f ->
            ensureFile(f)
            f.writeText(encrypt(serialize(entity)))
        }
    }

    @Synchronized
    open fun delete(id: String) {
        fileFor(id).let { f ->
            if (f.exists()) {
                f.delete()
            }
        }
    }

    @Synchronized
    open fun clearAll() {
        val dir = File(context.filesDir, "$rootDir${getSubDir()}")
        if (!dir.isDirectory) {
            // Not a directory
            return
        }

        val files = dir.listFiles() ?: return
        files.forEach { file ->
            delete(file.name)
        }
    }

    companion object
}
