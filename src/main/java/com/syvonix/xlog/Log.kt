package com.syvonix.xlog

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The log appender: each line goes to logcat and to the current applet's log file,
 * "<appId>_<yyyyMMdd>.xlog" in FinXLog's directory. Lines are buffered until a flush.
 */
internal object Log {

    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private var file: File? = null
    private var writer: BufferedWriter? = null

    /**
     * Closes the file of an earlier applet or day; the next line opens the current one.
     */
    @Synchronized
    fun open() {
        close()
    }

    @Synchronized
    private fun close() {
        try {
            writer?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        writer = null
        file = null
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        val dir = FinXLog.getInstance().logDir ?: return
        val now = Date()
        val current = File(dir, "${FinXLog.getInstance().appId ?: "sdk"}_${dayFormat.format(now)}.xlog")
        try {
            if (current != file) {
                close()
                file = current
                writer = BufferedWriter(FileWriter(current, true))
            }
            writer?.apply {
                write("${timeFormat.format(now)} $level/$tag: $msg")
                newLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun v(tag: String, msg: String) {
        android.util.Log.v(tag, msg)
        write("V", tag, msg)
    }

    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
        write("D", tag, msg)
    }

    fun i(tag: String, msg: String) {
        android.util.Log.i(tag, msg)
        write("I", tag, msg)
    }

    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
        write("W", tag, msg)
    }

    fun e(tag: String, msg: String) {
        android.util.Log.e(tag, msg)
        write("E", tag, msg)
    }

    @Synchronized
    fun appenderFlush() {
        try {
            writer?.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Flushes on the calling thread; isSync is accepted for the appender's usual signature.
     */
    fun appenderFlushSync(isSync: Boolean) {
        appenderFlush()
    }
}
