package com.syvonix.lib.applet.client

import android.os.AsyncTask
import com.syvonix.lib.applet.main.Service0
import com.syvonix.lib.applet.main.Service1
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class FinAppInitializerTest {

    @After
    fun tearDown() {
        // start() syncs the process pool on the AsyncTask pool; let it end before the next test.
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val end = System.currentTimeMillis() + 5_000
        while ((pool.activeCount > 0 || pool.queue.isNotEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(5)
        }
        LicenceCheckPassed.stop()
    }

    @Test
    fun firstStartPrelaunchesTheAppletProcessesAndAsksThemToRebind() {
        // Starts behind FinAppClient.init's SDK key check (the licence stand-in refuses every key):
        // init calls start once the check has passed.
        val application = RuntimeEnvironment.getApplication()
        val config = LicenceCheckPassed.config("https://store.example.invalid")
        LicenceCheckPassed.start(application, config)

        FinAppInitializer().start(application, config, FinAppClient.finAppManager!!, true)

        val services = listOf(shadowOf(application).nextStartedService, shadowOf(application).nextStartedService)
        assertEquals(listOf(Service0::class.java.name, Service1::class.java.name), services.map { it.component!!.className })
        val rebind = shadowOf(application).broadcastIntents.last()
        assertEquals("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind", rebind.action)
        assertEquals(application.packageName, rebind.`package`)
    }
}
