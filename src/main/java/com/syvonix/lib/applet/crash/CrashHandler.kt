/*
 * Installs a process-wide uncaught exception handler the first time the object is touched, and
 * remembers whatever default handler was there before. On a crash it first records the stack trace
 * as a sandbox crash event. It does this only when some frame belongs to a class whose name
 * contains the library package. It then passes the exception to the earlier handler or, if there
 * was none, logs the trace.
 */
package com.syvonix.lib.applet.crash

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.eventRecorder
import java.io.PrintWriter
import java.io.StringWriter

object CrashHandler : Thread.UncaughtExceptionHandler {
    private val defaultHandler: Thread.UncaughtExceptionHandler?

    init {
        // This must be read before the next line replaces it, or the earlier handler would be lost
        // and the crash could not be passed on.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler(this)

        FinAppTrace.d("ExceptionHandler", "init")
    }

    // 仅用于触发对象初始化，完成异常处理器的注册
    fun init() {

    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        reportException(e)

        if (defaultHandler == null) {
            // 如果用户没有自己处理，直接打印错误日志
            FinAppTrace.e("ExceptionHandler", stackTraceToString(e))
        } else {
            defaultHandler.uncaughtException(t, e)
        }
    }

    private fun reportException(e: Throwable) {
        FinAppTrace.d("ExceptionHandler", "handleException")
        val stackTraceElements = e.stackTrace
        if (stackTraceElements.isEmpty()) {
            FinAppTrace.d("ExceptionHandler", "handleException stackTraceElements is empty")
            return
        }
        val firstAppletElement = stackTraceElements.firstOrNull {
            it.className?.contains("com.syvonix.lib.applet") == true
        }
        if (firstAppletElement == null) {
            FinAppTrace.d("ExceptionHandler", "handleException firstAppletElement is null")

            return
        } else {
            val exceptionStack = stackTraceToString(e)
            FinAppTrace.d("ExceptionHandler", "handleException $exceptionStack")

            // Only the stack text and the current time carry data; the other arguments are passed
            // as empty strings, zero or false.
            eventRecorder.recordSandboxCrash("", "", 0, false, "", "", "", exceptionStack, System.currentTimeMillis())

        }
    }

    private fun stackTraceToString(e: Throwable): String {
        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        e.printStackTrace(printWriter)
        printWriter.close()
        return writer.toString()
    }
}
