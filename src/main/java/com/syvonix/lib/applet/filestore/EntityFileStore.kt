/*
 * Base for stores that keep one entity per file under the app's files directory, at the store
 * path, then the subclass directory, then the key. Saving turns an entity into JSON, encrypts it
 * through the SDK license service and overwrites the whole file, and loading reads, decrypts and
 * passes the text to the subclass parser. Subclasses supply the key, directory and parser, and may
 * replace serialize.
 */
package com.syvonix.lib.applet.filestore

import android.content.Context
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

abstract class EntityFileStore<T>(private val context: Context) {
    private val storePath = "/finapplet/store"

    abstract fun keyOf(entity: T): String

    abstract fun getDirectory(): String

    private fun subPath(subPath: String) = "${getDirectory()}/$subPath"

    @Synchronized
    open fun load(key: String): T? {
        // An empty key would name the directory instead of a file, so it returns null before any
        // disk access.
        if (key.isEmpty()) return null
        val file = fileFor(key)
        if (!file.exists()) return null
        return parse(decrypt(file.readText()))
    }

    @Synchronized
    open fun save(entity: T) {
        val key = keyOf(entity)
        val file = fileFor(key)
        // Creates missing parent folders first, because writeText does not create them on a first
        // save.
        ensureFile(file)
        file.writeText(encrypt(serialize(entity)))
    }

    @Synchronized
    open fun delete(key: String) {
        val file = fileFor(key)
        if (file.exists()) {
            file.delete()
        }
    }

    @Synchronized
    open fun clear() {
        // Each file name is used as a key, so delete, including any subclass override such as a
        // cache eviction, runs once per stored file.
        val directory = File(context.filesDir, "$storePath${getDirectory()}")
        if (!directory.isDirectory) return
        directory.listFiles()?.forEach {
            delete(it.name)
        }
    }

    abstract fun parse(content: String): T?

    open fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    protected fun fileFor(key: String): File {
        return File(
            context.filesDir,
            "$storePath/${subPath(key)}"
        )
    }

    protected fun ensureFile(file: File) {
        if (file.parentFile?.exists() == false) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    // Stored content is encrypted through the SDK's license service
    @Synchronized
    protected fun encrypt(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().encodeSMContent(content, content.length)
    }

    @Synchronized
    protected fun decrypt(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeSMContent(content, content.length)
    }

    protected val gson = gSon
}
