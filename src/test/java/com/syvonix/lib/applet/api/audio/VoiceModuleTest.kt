/*
 * Checks that the voice playback calls reply with a fixed failure message.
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
class VoiceModuleTest {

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
    fun voicePlaybackAnswersUnimplemented() {
        // The text after fail is compared verbatim, for playVoice with a filePath and for
        // stopVoice with no params.
        assertEquals("playVoice:fail 该api未实现", applet.call("playVoice", """{"filePath":"finfile://a.silk"}""").getString("errMsg"))
        assertEquals("stopVoice:fail 该api未实现", applet.call("stopVoice").getString("errMsg"))
    }
}
