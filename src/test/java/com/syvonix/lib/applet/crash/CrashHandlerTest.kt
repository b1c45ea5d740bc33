/*
 * Checks that CrashHandler.init installs CrashHandler as the default uncaught exception handler,
 * and that a crash it receives is passed on, as the same Throwable, to whichever handler was set
 * before init.
 */
package com.syvonix.lib.applet.crash

import com.syvonix.lib.applet.StoreFixture
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {

    @Test
    fun crashIsCapturedThenHandedToTheEarlierHandler() {
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        StoreFixture.pointAt("http://127.0.0.1")
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handed: Throwable? = null
        // A recording handler goes in first so the handover can be observed; finally puts back the
        // original one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        try {
            CrashHandler.init()
            assertSame(CrashHandler, Thread.getDefaultUncaughtExceptionHandler())
            val crash = IllegalStateException("boom")
            CrashHandler.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, handed)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
