/*
 * Filters log calls by level, forwards them to Log and flushes the appender after every message
 * written. Each level method returns early when FinXLog reports logging disabled. It also returns
 * when the configured level's number is higher than its own, so only messages at or above the
 * configured level pass. A throwable's stack trace is appended unless an UnknownHostException
 * appears anywhere in its cause chain.
 */
package com.syvonix.xlog

import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException

object FLog {

    @JvmStatic
    @JvmOverloads
    fun v(tag: String, content: String?, e: Throwable? = null) {
        if (!FinXLog.getInstance().isEnabled()) {
            return
        }
        // For example, a configured level whose number exceeds LEVEL_VERBOSE's drops every verbose
        // call here.
        if (FinXLog.getInstance().getLogLevel().level > XLogLevel.LEVEL_VERBOSE.level) {
            return
        }
        Log.v(tag, getMsg(content, e))
        appenderFlush()
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, content: String?, e: Throwable? = null) {
        if (!FinXLog.getInstance().isEnabled()) {
            return
        }
        if (FinXLog.getInstance().getLogLevel().level > XLogLevel.LEVEL_DEBUG.level) {
            return
        }
        Log.d(tag, getMsg(content, e))
        appenderFlush()
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, content: String?, e: Throwable? = null) {
        if (!FinXLog.getInstance().isEnabled()) {
            return
        }
        if (FinXLog.getInstance().getLogLevel().level > XLogLevel.LEVEL_INFO.level) {
            return
        }
        Log.i(tag, getMsg(content, e))
        appenderFlush()
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, content: String?, e: Throwable? = null) {
        if (!FinXLog.getInstance().isEnabled()) {
            return
        }
        if (FinXLog.getInstance().getLogLevel().level > XLogLevel.LEVEL_WARNING.level) {
            return
        }
        Log.w(tag, getMsg(content, e))
        appenderFlush()
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, content: String?, e: Throwable? = null) {
        if (!FinXLog.getInstance().isEnabled()) {
            return
        }
        if (FinXLog.getInstance().getLogLevel().level > XLogLevel.LEVEL_ERROR.level) {
            return
        }
        Log.e(tag, getMsg(content, e))
        appenderFlush()
    }

    private fun getMsg(content: String?, e: Throwable? = null): String {
        val stb = StringBuilder()
        // A null message is written as the text null. With a throwable, a newline and the trace
        // follow, even when the trace comes back empty.
        stb.append(content ?: "null")
        if (e != null) {
            stb.append("\n").append(getStackTraceString(e))
        }
        return stb.toString()
    }

    private fun getStackTraceString(tr: Throwable?): String {
        if (tr == null) {
            return ""
        }

        var t = tr
        // Walks the whole cause chain, not just the outer throwable. Any UnknownHostException
        // found in it suppresses the trace entirely.
        while (t != null) {
            if (t is UnknownHostException) {
                return ""
            }
            t = t.cause
        }

        val sw = StringWriter()
        val pw = PrintWriter(sw)
        tr.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    private fun appenderFlush() {
        if (!FinXLog.getInstance().isEnabled()) {
            return
        }
        Log.appenderFlush()
    }

    private fun appenderFlushSync() {
        if (!FinXLog.getInstance().isEnabled()) {
            return
        }
        Log.appenderFlushSync(true)
    }

}
