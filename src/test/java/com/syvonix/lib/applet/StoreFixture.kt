package com.syvonix.lib.applet

import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.network.MopServiceProvider
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Applets, frameworks and the client side of the store server for the launch-path tests: files in
 * the store server's folder layout, and the config FinAppClient.init would have set once its
 * licence check passed.
 */
internal object StoreFixture {

    const val SECRET = "test-secret"

    /**
     * One config for the whole run: MopServiceProvider keeps the first config it sees, so each
     * server start points that config's store at the new address and drops the built clients.
     */
    private val config: FinAppConfig by lazy {
        FinAppConfig.Builder()
            .setFinStoreConfigs(listOf(FinStoreConfig("key", SECRET, "http://127.0.0.1", "", "/api/v1/mop/", "", "MD5")))
            .setUserId("user1")
            .build()
    }

    /** What init would have set (application, finAppConfig, fresh store clients), for apiServer. */
    fun pointAt(apiServer: String): FinStoreConfig {
        setClientField("application", RuntimeEnvironment.getApplication())
        setClientField("finAppConfig", config)
        val store = config.finStoreConfigs[0]
        store.apiServer = apiServer
        store.apmServer = apiServer
        MopServiceProvider.reset()
        return store
    }

    fun appConfig(): FinAppConfig = config

    /** FinAppClient's setters are private to init; the test sets the two fields init would. */
    private fun setClientField(name: String, value: Any) {
        FinAppClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    /** The store server knows the test key's secret, for its encrypted answers. */
    private fun secrets(root: File) = File(root, "sdk-secrets.json").writeText("""{"key":"$SECRET"}""")

    fun zip(file: File, entries: Map<String, String>): File {
        file.parentFile.mkdirs()
        ZipOutputStream(FileOutputStream(file)).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return file
    }

    /** root/applets/appId/info.json and applet.zip. */
    fun applet(root: File, appId: String, version: String = "1.0.0", sequence: Int = 3,
               entries: Map<String, String> = mapOf("app-service.js" to "App({})")): File {
        val dir = File(root, "applets/$appId")
        dir.mkdirs()
        secrets(root)
        File(dir, "info.json").writeText(
            """{"appId":"$appId","name":"Demo $appId","version":"$version","sequence":$sequence,""" +
                """"groupId":"org1","groupName":"Org","developerStatus":1,"logo":"/logo.png"}"""
        )
        return zip(File(dir, "applet.zip"), entries)
    }

    /** Waits for an answer from background threads that hand over on the main looper, idling it meanwhile. */
    fun awaitOnMainLooper(latch: CountDownLatch) {
        val end = System.currentTimeMillis() + 10_000
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("no answer within 10 s", System.currentTimeMillis() < end)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun md5(file: File): String =
        MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    fun framework(root: File, version: String, entries: Map<String, String> = mapOf("service.html" to "<html/>")): File {
        secrets(root)
        return zip(File(root, "framework/framework-$version.zip"), entries)
    }
}
