/*
 * Checks how FinAppConfig.Builder turns its top-level key, secret, server and prefix into the
 * first FinStoreConfig, ahead of the stores passed in, and when it makes no store at all.
 */
package com.syvonix.lib.applet.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinAppConfigTest {

    @Test
    fun theTopLevelServerBecomesTheFirstStore() {
        // Both given stores share one apiServer, and only the first (k2) is expected back, so the
        // list holds two stores.
        val other = FinStoreConfig("k2", "s2", "https://b.example.invalid/", "", "api/v1/mop", "", "AES")
        val config = FinAppConfig.Builder()
            .setSdkKey(" key ")
            .setSdkSecret("sec")
            .setApiUrl("https://a.example.invalid/ ")
            .setApiPrefix("api/v1/mop")
            .setFinStoreConfigs(listOf(other, other.copy(sdkKey = "k3")))
            .build()

        val stores = config.finStoreConfigs
        // The server loses its trailing space and slash, the key is trimmed, the top server
        // doubles as apmServer, a prefix api/v1/mop becomes /api/v1/mop/, and the given store's
        // AES comes back as MD5.
        assertEquals(listOf("https://a.example.invalid", "https://b.example.invalid"), stores.map { it.apiServer })
        assertEquals("key", stores[0].sdkKey)
        assertEquals("https://a.example.invalid", stores[0].apmServer)
        assertEquals("k2", stores[1].sdkKey)
        assertEquals("/api/v1/mop/", stores[1].apiPrefix)
        assertEquals("MD5", stores[1].cryptType)
    }

    @Test
    fun noStoreIsMadeWithoutKeySecretServerAndPrefix() {
        val config = FinAppConfig.Builder()
            .setSdkKey("key")
            .setSdkSecret("sec")
            .setApiUrl("https://a.example.invalid")
            .build()

        // With no apiPrefix set, the top-level values give no store.
        assertTrue(config.finStoreConfigs.isEmpty())
    }
}
