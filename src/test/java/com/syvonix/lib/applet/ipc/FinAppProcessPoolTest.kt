/*
 * Checks the host-side pool that records which applet runs in which applet process and which
 * AppHome slot it takes. setUp starts the SDK and makes the shadowed ActivityManager report pids
 * 101 and 102 running as :FinApp0 and :FinApp1. Pid 103 is left out, so a record for it counts as
 * a process that has ended. The pool is a singleton, so tearDown removes every record and stops
 * the SDK before the next test.
 */
package com.syvonix.lib.applet.ipc

import android.app.ActivityManager
import android.content.Context
import com.syvonix.lib.applet.client.LicenceCheckPassed
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FinAppProcessPoolTest {

    private val application = RuntimeEnvironment.getApplication()

    /**
     * Builds a record whose process id and task id are both pid; only pid and appId differ between
     * tests.
     */
    private fun process(pid: Int, appId: String) =
        FinAppProcess(pid, pid, "AppHome0", appId, "release", "1.0.0", "md5", "store", "1.0.0")

    @Before
    fun setUp() {
        // The pool answers in the host process once the SDK has started, behind FinAppClient.init's
        // SDK key check (the licence stand-in refuses every key).
        LicenceCheckPassed.start(application, LicenceCheckPassed.config("https://store.example.invalid"))
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // These pids must match the ones the tests pass to process(), since the pool checks
        // records against the running list.
        shadowOf(am).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo("${application.packageName}:FinApp0", 101, null),
            ActivityManager.RunningAppProcessInfo("${application.packageName}:FinApp1", 102, null)
        ))
    }

    @After
    fun tearDown() {
        FinAppProcessPool.getFinAppProcesses().forEach { FinAppProcessPool.removeFinAppProcess(it) }
        LicenceCheckPassed.stop()
    }

    @Test
    fun appletSlotsAreTakenInTurn() {
        // With three slots, four calls wrap around: first, names[0], names[1], then names[2] lands
        // back on first's slot.
        val first = FinAppProcessPool.getNextAppHomeActivityName(3)
        val names = List(3) { FinAppProcessPool.getNextAppHomeActivityName(3) }

        assertEquals(first, names[2])
        // The four names hold exactly three distinct slots, so no slot is skipped or repeated
        // early.
        assertEquals(3, (names + first).toSet().size)
        // Index 2 of 3 slots names the nested class AppHome2 of FinAppHomeActivity.
        assertEquals(FinAppHomeActivity::class.java.name + "\$AppHome2", FinAppProcessPool.getAppHomeActivityName(2, 3))
    }

    @Test
    fun aReusedProcessKeepsOnlyItsNewestApplet() {
        FinAppProcessPool.addFinAppProcess(process(101, "app1"))
        // The same pid under a new appId replaces the earlier applet's record and makes app2
        // current.
        FinAppProcessPool.addFinAppProcess(process(101, "app2"))

        assertNull(FinAppProcessPool.getFinAppProcess("app1"))
        assertEquals(101, FinAppProcessPool.getFinAppProcess("app2")!!.processId)
        assertEquals("app2", FinAppProcessPool.currentAppId)
    }

    @Test
    fun anAppletWhoseProcessEndedIsDropped() {
        // Pid 103 is not in the running list, so the pool drops the record instead of keeping it.
        FinAppProcessPool.addFinAppProcess(process(103, "app3"))

        assertNull(FinAppProcessPool.getFinAppProcess("app3"))
        assertEquals(emptyList<FinAppProcess>(), FinAppProcessPool.getFinAppProcesses())
    }

    @Test
    fun replacingTheAppIdKeepsTheProcess() {
        FinAppProcessPool.addFinAppProcess(process(102, "tmp"))

        // Only the appId changes; the pid 102 record stays.
        FinAppProcessPool.replaceAppId("tmp", "app9")

        assertNull(FinAppProcessPool.getFinAppProcess("tmp"))
        assertEquals(102, FinAppProcessPool.getFinAppProcess("app9")!!.processId)
    }
}
