/*
 * Runs QrCodeInfoDecryptor against a local StoreServer that holds one applet, app1, and checks
 * which QR URLs yield start info. setUp writes the applet into a temporary folder, starts the
 * server and points the SDK's store config at its address. Each decrypt call blocks until one of
 * the two callbacks has counted down the latch, leaving its result in info or error.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

/** Applet QR codes resolved through the store server that issued them. */
@RunWith(RobolectricTestRunner::class)
class QrCodeInfoDecryptorTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StoreServer
    private lateinit var apiServer: String
    /**
     * One latch per test instance, since each test decrypts exactly once.
     */
    private val latch = CountDownLatch(1)
    private var info: StartAppletDecryptInfo? = null
    private var error: String? = null

    @Before
    fun setUp() {
        StoreFixture.applet(folder.root, "app1")
        server = StoreServer(folder.root)
        apiServer = server.start()
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        StoreFixture.pointAt(apiServer)
    }

    @After
    fun tearDown() = server.stop()

    private fun decrypt(qrCode: String) {
        QrCodeInfoDecryptor(StoreFixture.appConfig()).decryptQrCode(context, StoreFixture.appConfig(), qrCode,
            object : FinCallback<StartAppletDecryptInfo> {
                override fun onSuccess(result: StartAppletDecryptInfo) { info = result; latch.countDown() }
                override fun onError(code: Int, message: String?) { error = message; latch.countDown() }
            })
        // Returns once either callback has fired.
        StoreFixture.awaitOnMainLooper(latch)
    }

    @Test
    fun qrCodeOfAConfiguredServerGivesTheStartInfo() {
        // A URL on the configured apiServer with app1 in its path yields that appId and the server
        // it came from.
        decrypt("$apiServer/mop/qr/app1")
        assertNull(error)
        assertEquals("app1", info!!.appId)
        assertEquals(apiServer, info!!.apiServer)
    }

    @Test
    fun qrCodeOfAnUnconfiguredServerIsRefused() {
        // A host that is not among the configured store servers is refused with the
        // no-matching-server-config message.
        decrypt("https://other.example/mop/qr/app1")
        assertEquals("未找到对应服务器配置", error)
    }

    @Test
    fun qrCodeOfAnUnknownAppletFails() {
        decrypt("$apiServer/mop/qr/nope")
        // Only the missing info is asserted; the error text for an unknown applet is not checked.
        assertNull(info)
    }
}
