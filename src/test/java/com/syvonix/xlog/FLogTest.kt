/*
 * Robolectric test of FLog. FinXLog is pointed at a temporary folder for applet "app1" with level
 * INFO, one debug line and one info line are logged, and the test checks the single file written
 * and its text.
 */
package com.syvonix.xlog

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The applet log: lines at or above the set level go to the applet's file of the day. */
@RunWith(RobolectricTestRunner::class)
class FLogTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() = FinXLog.getInstance().setLogLevel(XLogLevel.LEVEL_NONE)

    @Test
    fun linesAtOrAboveTheLevelAreWrittenToTheAppletsFile() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        FinXLog.getInstance().setHomeActivity(activity, "app1", folder.root.path)
        FinXLog.getInstance().setLogLevel(XLogLevel.LEVEL_INFO)
        FLog.d("Launch", "dropped")
        FLog.i("Launch", "kept")
        val files = folder.root.listFiles()!!
        assertEquals(1, files.size)
        // The file name is the appId, an underscore, eight digits and .xlog.
        assertTrue(files[0].name.matches(Regex("app1_\\d{8}\\.xlog")))
        val text = files[0].readText()
        // Each line holds the level letter, a slash, the tag, a colon and the message.
        assertTrue(text.contains("I/Launch: kept"))
        assertTrue(!text.contains("dropped"))
    }
}
