/*
 * Checks that createTCPSocket registers each socketId once and that sending to an id never created
 * fails.
 */
package com.syvonix.lib.applet.api.tcp

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TcpSocketModuleTest {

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
    fun socketIdsAreCreatedOnceAndUnknownOnesFail() {
        assertEquals("createTCPSocket:ok", applet.call("createTCPSocket", """{"socketId":"t1"}""").getString("errMsg"))
        // A duplicate id fails with a bare message that has no api:fail prefix.
        assertEquals("TCP Socket with socketId t1 already exist",
            applet.call("createTCPSocket", """{"socketId":"t1"}""").getString("errMsg"))
        // t2 was never created in this test.
        assertEquals("TCP Socket with socketId t2 does not exist",
            applet.call("sendTCPMessage", """{"socketId":"t2","message":"aGk="}""").getString("errMsg"))
    }
}
