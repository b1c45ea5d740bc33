package com.syvonix.lib.applet.main

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Service0 and Service1, the empty services FinAppInitializer starts (Intent(context, Service0))
 * so that the first two applet processes are up before an applet opens.
 */
@RunWith(RobolectricTestRunner::class)
class Service0Test {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bothServicesStartInTheirAppletProcessesAndRefuseBinding() {
        for ((service, process) in listOf(Service0::class.java to ":FinApp0", Service1::class.java to ":FinApp1")) {
            val intent = Intent(context, service)
            val started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
            assertNull(started.onBind(intent))

            val info = context.packageManager.getServiceInfo(ComponentName(context, service), 0)
            assertEquals(context.packageName + process, info.processName)
        }
    }
}
