/*
 * Checks AppSyncManager.syncApplet on the applet already running in an AppletApiHarness. A new
 * version's encrypted zip is unzipped into the source directory, a second sync of the same version
 * skips unzipping, and a failed unzip does not count that version as synced. Each sync copies the
 * running FinAppInfo, changes only version and zip path, and waits for the callback while idling
 * the harness.
 */
package com.syvonix.lib.applet.download

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.Md5Util
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppSyncManagerTest {

    private lateinit var harness: AppletApiHarness
    private lateinit var sourceDir: File

    @Before
    fun setUp() {
        // The applet's activity has synced version "" of the applet at launch.
        harness = AppletApiHarness(appId = "sync-app")
        // The unzip target is the applet's source path from the api manager's app config; every
        // assertion reads files from here.
        sourceDir = File(harness.apiManager.getAppConfig().getMiniAppSourcePath(harness.activity))
    }

    @After
    fun tearDown() {
        harness.finish()
    }

    /** The running applet's info at another version and zip. */
    private fun info(version: String, zip: File): FinAppInfo =
        gSon.fromJson(gSon.toJson(harness.activity.finAppletContainer.mFinAppInfo), FinAppInfo::class.java).apply {
            appVersion = version
            appPath = zip.absolutePath
        }

    private fun lockedZip(name: String, text: String): File {
        // Deleting first makes zip4j build a fresh archive instead of adding to one left by an
        // earlier sync with the same name.
        val zip = File(harness.application.cacheDir, name).apply { delete() }
        val options = ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.ZIP_STANDARD
            fileNameInZip = "app-service.js"
        }
        // The zip password is the MD5 of miniprogram followed by the appId, and the one entry is
        // app-service.js with standard zip encryption; syncApplet has to unzip it with a password
        // derived the same way.
        ZipFile(zip, Md5Util.md5OfString("miniprogram" + "sync-app").toCharArray()).addStream(text.byteInputStream(), options)
        return zip
    }

    /** Syncs and returns true for success, false for an error. */
    private fun sync(appInfo: FinAppInfo): Boolean {
        val latch = CountDownLatch(1)
        var ok: Boolean? = null
        // Each branch sets ok before counting the latch down, so whichever callback comes first
        // decides the result.
        AppSyncManager().syncApplet(harness.activity, appInfo, object : FinSimpleCallback<Any>() {
            override fun onSuccess(result: Any?) { ok = true; latch.countDown() }
            override fun onError(code: Int, error: String?) { ok = false; latch.countDown() }
        })
        val end = System.currentTimeMillis() + 5000
        // Harness work is driven by idle every 10 ms, for up to 5 s, until a callback arrives.
        while (latch.count > 0 && System.currentTimeMillis() < end) {
            harness.idle()
            latch.await(10, TimeUnit.MILLISECONDS)
        }
        // If no callback arrived in time, ok is still null and the !! throws, failing the test.
        return ok!!
    }

    @Test
    fun aNewVersionReplacesTheUnzippedSources() {
        assertTrue(sync(info("2.0.0", lockedZip("v2.zip", "App({v:2})"))))

        assertEquals("App({v:2})", File(sourceDir, "app-service.js").readText())
        // The zip holds only app-service.js, and the test expects no app-config.json to remain
        // after the replacement.
        assertFalse(File(sourceDir, "app-config.json").exists())
    }

    @Test
    fun theSameVersionIsNotUnzippedAgain() {
        assertTrue(sync(info("2.0.0", lockedZip("v2.zip", "App({v:2})"))))
        // Removing the unzipped file shows whether a second unzip runs: if it did, the file would
        // be back.
        File(sourceDir, "app-service.js").delete()

        assertTrue(sync(info("2.0.0", lockedZip("v2.zip", "App({v:2})"))))

        assertFalse(File(sourceDir, "app-service.js").exists())
    }

    @Test
    fun aCorruptZipFailsAndIsTriedAgainNextTime() {
        val corrupt = File(harness.application.cacheDir, "bad.zip").apply { writeText("not a zip") }

        // The failed sync must not record 3.0.0 as synced, otherwise the valid zip for the same
        // version would be skipped next time.
        assertFalse(sync(info("3.0.0", corrupt)))
        assertTrue(sync(info("3.0.0", lockedZip("v3.zip", "App({v:3})"))))
        assertEquals("App({v:3})", File(sourceDir, "app-service.js").readText())
    }
}
