/*
 * Checks that invokeMiniProgramAPI lets an H5 page run a service-side API by name, with arg as its
 * params.
 */
package com.syvonix.lib.applet.api.appinfo

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InnerApiTest {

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
    fun h5PageReachesTheAppletStorageAndEnvironment() {
        val set = applet.callWeb("invokeMiniProgramAPI", """{"name":"setStorage","arg":{"key":"fromH5","data":"x"}}""")
        assertEquals("invokeMiniProgramAPI:ok", set.getString("errMsg"))
        // The storage written from H5 is read back by the service-side getStorage, so both sides
        // share one store.
        assertEquals("x", applet.call("getStorage", """{"key":"fromH5"}""").getString("data"))
        // getEnv answers miniprogram true when it is run through this bridge.
        assertTrue(applet.callWeb("invokeMiniProgramAPI", """{"name":"getEnv"}""").getBoolean("miniprogram"))
    }

    @Test
    fun missingOrUnknownNameFails() {
        // A missing name, or one that no API serves, fails under the outer event's name, not the
        // inner one.
        assertEquals("invokeMiniProgramAPI:fail", applet.callWeb("invokeMiniProgramAPI", """{"arg":{}}""").getString("errMsg"))
        assertEquals("invokeMiniProgramAPI:fail", applet.callWeb("invokeMiniProgramAPI", """{"name":"noSuchApi"}""").getString("errMsg"))
    }
}
