/*
 * Launches one applet through AppletApiHarness and checks that the host's process pool records the
 * AppHome slot its activity took and that activity's task id.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.FinAppProcessPool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinAppHomeActivityTest {

    @After
    fun tearDown() {
        // The pool is a process-wide singleton, so records left by a launch are removed before the
        // next test.
        FinAppProcessPool.getFinAppProcesses().forEach { FinAppProcessPool.removeFinAppProcess(it) }
    }

    @Test
    fun theAppletsSlotIsRecordedInTheHostsProcessPool() {
        val harness = AppletApiHarness(appId = "slot-app")
        val slot = harness.activity.intent.component!!.className
        assertTrue(slot, slot.startsWith(FinAppHomeActivity::class.java.name + "\$AppHome"))

        val process = FinAppProcessPool.getFinAppProcesses().single { it.appId == "slot-app" }
        // activityName holds the slot class name followed by '@' and more, so only the part before
        // '@' is compared.
        assertEquals(slot, process.activityName.substringBefore('@'))
        // The recorded task id must be the launched activity's own task.
        assertEquals(harness.activity.taskId, process.taskId)
        harness.finish()
    }
}
