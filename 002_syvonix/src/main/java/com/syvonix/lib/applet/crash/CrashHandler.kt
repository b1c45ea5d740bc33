/*
 * Installs a process-wide uncaught-exception handler that records crashes whose stack passes
 * through com.syvonix.lib.applet code, then passes every crash on to the handler that was active
 * before. Loading the object does the installation, so an early call to init() is what sets up the
 * chain. handleException filters by stack frame, formats the trace with stackTraceToString and
 * sends it to eventRecorder.
 */
package com.syvonix.lib.applet.crash

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.eventRecorder
import java.io.PrintWriter
import java.io.StringWriter

object CrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * Property initializers and init blocks run in source order, so this reads the earlier handler
     * before the init block replaces it; it is null if none was set.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        FinAppTrace.d("ExceptionHandler", "init")
    }

    private fun handleException(e: Throwable) {
        FinAppTrace.d("ExceptionHandler", "handleException")
        val stackTraceElements = e.stackTrace
        // An exception with no frames is not recorded, but uncaughtException still forwards it
        // afterwards.
        if (stackTraceElements.isEmpty()) {
            FinAppTrace.d("ExceptionHandler", "handleException stackTraceElements is empty")
            return
        }
        // Only crashes whose trace passes through a class under com.syvonix.lib.applet are
        // recorded. Other crashes still reach the previous handler.
        val firstAppletElement = stackTraceElements.firstOrNull {
            it.className?.contains("com.syvonix.lib.applet") == true
        }
        if (firstAppletElement == null) {
            FinAppTrace.d("ExceptionHandler", "handleException firstAppletElement is null")
            return
        }
        val exceptionMsg = stackTraceToString(e)
        FinAppTrace.d("ExceptionHandler", "handleException $exceptionMsg")
        // Only exceptionMsg and millis come from the crash; every other argument is a fixed
        // constant.
        eventRecorder.recordException(
            appId = "",
            appVersion = "",
            appSequence = 0,
            fitstLaunch = false,
            userId = "",
            nickname = "",
            avatar = "",
            exceptionMsg = exceptionMsg,
            millis = System.currentTimeMillis()
        )
    }

    private fun stackTraceToString(e: Throwable): String {
        val info = StringWriter()
        val printWriter = PrintWriter(info)
        e.printStackTrace(printWriter)
        // Closing flushes the PrintWriter into the StringWriter before the text is read.
        printWriter.close()
        return info.toString()
    }

    /**
     * Calling this loads the object, which installs it as the default handler.
     */
    fun init() {
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        handleException(e)
        // With no earlier handler, the formatted trace is logged as an error instead.
        defaultHandler?.uncaughtException(t, e) ?: FinAppTrace.e("ExceptionHandler", stackTraceToString(e))
    }

}
