/*
 * Checks the key maps the licence service returns, and that an applet saved through
 * AppletCacheStore is stored without its name in plain text yet reads back with it.
 */
package com.syvonix.finochat.sdkcore.services

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.filestore.AppletCacheStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FinoLicenseServiceImplTest {

    private val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()

    @Test
    fun theEmbeddedKeyInfoSplitsIntoKeyAndSecret() {
        assertEquals(mapOf("key" to "", "secret" to ""), service.sdkKey)
        assertEquals(mapOf("key" to "", "secret" to ""), service.sdkKeyBySMx)
    }

    @Test
    fun storedAppletsAreKeptInTheContentCodingAndReadBack() {
        val application = RuntimeEnvironment.getApplication()
        AppletCacheStore(application).saveApplet(FinApplet(id = "coded1", name = "Coded applet"))

        // Every file under the files directory whose name holds the applet id counts as stored
        // data for it, and at least one must exist.
        val files = application.filesDir.walkTopDown().filter { it.isFile && it.name.contains("coded1") }.toList()
        assertFalse(files.isEmpty())
        // None of them may contain the plain name, while getApplet on a fresh store still returns
        // it.
        files.forEach { assertFalse(it.readText().contains("Coded applet")) }
        assertEquals("Coded applet", AppletCacheStore(application).getApplet("coded1")!!.name)
    }
}
