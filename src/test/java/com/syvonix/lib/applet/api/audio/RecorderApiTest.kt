/*
 * Runs operateRecorder through start, pause, resume and stop. It checks that only one recorder
 * runs at a time and that a stop returns an AAC file in the temp directory. It also checks that
 * the microphone permission and a known operationType are both required.
 */
package com.syvonix.lib.applet.api.audio

import android.Manifest
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecorderApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    /**
     * Builds the params from the operation name alone; every call in these tests goes through this
     * helper.
     */
    private fun operate(type: String) = applet.call("operateRecorder", """{"operationType":"$type"}""")

    @Test
    fun aRecordingRunsFromStartToStopIntoTheTempDirectory() {
        shadowOf(applet.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

        assertEquals("operateRecorder:ok", operate("start").getString("errMsg"))
        // A second start while recording fails instead of starting another recorder.
        assertEquals("operateRecorder:fail recorder is already started", operate("start").getString("errMsg"))
        assertEquals("operateRecorder:ok", operate("pause").getString("errMsg"))
        assertEquals("operateRecorder:ok", operate("resume").getString("errMsg"))
        val stopped = operate("stop")

        assertEquals("operateRecorder:ok", stopped.getString("errMsg"))
        val path = stopped.getString("tempFilePath")
        // The file name is tmp_record_ followed by digits with an .aac extension, and duration
        // only has to be non-negative.
        assertTrue(path, path.matches(Regex("finfile://tmp_record_\\d+\\.aac")))
        assertTrue(stopped.getLong("duration") >= 0)
        // A second stop finds no recorder.
        assertEquals("operateRecorder:fail recorder is not started", operate("stop").getString("errMsg"))
    }

    @Test
    fun withoutTheMicrophonePermissionNothingStarts() {
        assertTrue(operate("start").getString("errMsg").startsWith("operateRecorder:fail"))
        // A start that failed leaves no recorder, so pause reports it as not started.
        assertEquals("operateRecorder:fail recorder is not started", operate("pause").getString("errMsg"))
    }

    @Test
    fun anUnknownOperationFails() {
        // record is not an operationType that the module accepts.
        assertEquals("operateRecorder:fail invalid operationType", operate("record").getString("errMsg"))
    }
}
