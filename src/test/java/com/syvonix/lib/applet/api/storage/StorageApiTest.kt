/*
 * Checks the storage API of a fresh harness. A value set under a key is read back, listed and
 * removed. A missing key fails in both the async and sync forms, and the per-key size limit is
 * tested exactly at its edge.
 */
package com.syvonix.lib.applet.api.storage

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun storedValueIsReadBackListedAndRemoved() {
        assertEquals("setStorage:ok", applet.call("setStorage", """{"key":"k","data":"v1"}""").getString("errMsg"))
        assertEquals("v1", applet.call("getStorage", """{"key":"k"}""").getString("data"))
        val info = applet.callSync("getStorageInfoSync")!!
        // The harness starts with empty storage, so k is the only key.
        assertEquals("k", info.getJSONArray("keys").getString(0))
        assertEquals(10 * 1024, info.getInt("limitSize"))
        assertEquals("removeStorage:ok", applet.call("removeStorage", """{"key":"k"}""").getString("errMsg"))
        assertEquals("getStorage:fail data not found", applet.call("getStorage", """{"key":"k"}""").getString("errMsg"))
    }

    @Test
    fun missingKeyFails() {
        assertEquals("setStorage:fail", applet.call("setStorage", """{"data":"v"}""").getString("errMsg"))
        // The sync error may carry more text after the fail marker, so only its start is checked.
        assertTrue(applet.callSync("setStorageSync", """{"data":"v"}""")!!.getString("errMsg").startsWith("setStorageSync:fail"))
    }

    @Test
    fun aKeyWithMoreThanOneMegabyteOfDataIsRefused() {
        // key + data count in UTF-16: 2 bytes a character plus a 2-byte mark.
        val fits = "x".repeat(1024 * 1024 / 2 - 2)
        // With key k, (1 + 524286) characters times 2 bytes plus the 2-byte mark is 1048576 bytes,
        // exactly 1 MB, so this fits.
        assertEquals("setStorage:ok", applet.call("setStorage", """{"key":"k","data":"$fits"}""").getString("errMsg"))
        // One more character makes 1048578 bytes, which is refused with a fixed message.
        assertEquals("setStorage:fail 单个key允许存储的最大数据长度为 1MB",
            applet.call("setStorage", """{"key":"k","data":"${fits}x"}""").getString("errMsg"))
    }
}
