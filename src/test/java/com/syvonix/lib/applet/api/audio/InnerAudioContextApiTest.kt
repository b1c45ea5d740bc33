/*
 * Checks that the innerAudio API creates and destroys a context by id, and that it rejects calls
 * missing an id, a source or a known method; messages are compared verbatim.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InnerAudioContextApiTest {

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
    fun contextIsCreatedAndDestroyedById() {
        // create takes its options under data, while destroy needs only the same id.
        assertEquals("innerAudio:ok", applet.call("innerAudio",
            """{"method":"create","innerAudioContextId":"a1","data":{"loop":true,"volume":0.5}}""").getString("errMsg"))
        assertEquals("innerAudio:ok", applet.call("innerAudio",
            """{"method":"destroy","innerAudioContextId":"a1"}""").getString("errMsg"))
    }

    @Test
    fun missingIdOrSourceFails() {
        // Without an id, create fails with this exact text, trailing space included.
        assertEquals("innerAudioContextId is ", applet.call("innerAudio", """{"method":"create","data":{"loop":true}}""").getString("errMsg"))
        // play on an id with no src in data fails before any playback.
        assertEquals("src is empty!", applet.call("innerAudio",
            """{"method":"play","innerAudioContextId":"a1","data":{"loop":true}}""").getString("errMsg"))
        // A method outside the handled ones, sent with no id, gives the generic fail message.
        assertEquals("innerAudio:fail", applet.call("innerAudio", """{"method":"rewind"}""").getString("errMsg"))
    }
}
