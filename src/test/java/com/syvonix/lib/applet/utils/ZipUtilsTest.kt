/*
 * Tests ZipUtils.unzip on archives that zip4j builds in a temporary folder: an AES-encrypted
 * applet whose password comes from its app id, a plain archive with a rename map, and a path with
 * no file behind it. The shared callback writes ok or failed into outcome. Each test reads outcome
 * right after unzip returns, so these checks rely on unzip calling back before it returns.
 */
package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Unzipping applet and framework archives, plain or protected by the applet's password. */
@RunWith(RobolectricTestRunner::class)
class ZipUtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy, so the out folder is created only after the rule has set up the temporary folder.
     */
    private val out by lazy { folder.newFolder("out") }
    private var outcome = ""

    private val callback = object : ZipCallback {
        override fun onStarted() {}
        override fun onSuccess() { outcome = "ok" }
        override fun onFailure(error: String?) { outcome = "failed" }
    }

    /** An archive encrypted as the store packs applets: the password is md5("miniprogram" + appId). */
    private fun encryptedApplet(appId: String): File {
        // The archive holds this one file, and its content is compared after extraction.
        val source = folder.newFile("app-service.js").apply { writeText("App({})") }
        val zip = File(folder.root, "$appId.zip")
        ZipFile(zip, Md5Util.md5OfString("miniprogram$appId").toCharArray()).addFile(source,
            ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.AES })
        return zip
    }

    @Test
    fun encryptedAppletOpensWithItsPassword() {
        val zip = encryptedApplet("app1")
        // The matching password and no rename map; the entry must come out with its original name
        // and content.
        ZipUtils.unzip(zip.path, out.path, Md5Util.md5OfString("miniprogramapp1"), null, callback)
        assertEquals("ok", outcome)
        assertEquals("App({})", File(out, "app-service.js").readText())
    }

    @Test
    fun wrongPasswordFails() {
        val zip = encryptedApplet("app1")
        // The password derived for app2 does not open app1's archive, so the callback reports
        // failure.
        ZipUtils.unzip(zip.path, out.path, Md5Util.md5OfString("miniprogramapp2"), null, callback)
        assertEquals("failed", outcome)
    }

    @Test
    fun renamedEntryIsWrittenUnderItsNewName() {
        val zip = File(folder.root, "plain.zip")
        ZipFile(zip).addFile(folder.newFile("a.js").apply { writeText("a") })
        // The map goes from entry name to output name, so a.js is written out as b.js.
        ZipUtils.unzip(zip.path, out.path, null, mapOf("a.js" to "b.js"), callback)
        assertEquals("a", File(out, "b.js").readText())
    }

    @Test
    fun missingArchiveFails() {
        // A path with no file behind it reaches onFailure instead of throwing, since a throw would
        // end the test before the assertion.
        ZipUtils.unzip(File(folder.root, "none.zip").path, out.path, null, null, callback)
        assertEquals("failed", outcome)
    }
}
