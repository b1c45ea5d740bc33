package com.syvonix.xlog

import android.app.Activity
import java.io.File

/**
 * Settings of the applet log: where its files go (one file per applet and day), the lowest level
 * kept and how long old files stay. Logging is on once the applet screen has set a directory and
 * the level is not LEVEL_NONE.
 */
class FinXLog private constructor() {

    companion object {
        private val instance = FinXLog()

        @JvmStatic
        fun getInstance(): FinXLog = instance
    }

    @Volatile
    private var logLevel = XLogLevel.LEVEL_NONE

    @Volatile
    var logDir: File? = null
        private set

    @Volatile
    var appId: String? = null
        private set

    private var maxAliveSec = -1L

    /**
     * A null dir puts the files under the app's files directory, in "xlog".
     */
    fun setHomeActivity(activity: Activity, appId: String?, dir: String?) {
        this.appId = appId
        logDir = (if (dir.isNullOrBlank()) File(activity.filesDir, "xlog") else File(dir)).apply { mkdirs() }
        Log.open()
        deleteExpired()
    }

    fun setLogLevel(level: XLogLevel?) {
        logLevel = level ?: XLogLevel.LEVEL_NONE
    }

    fun getLogLevel(): XLogLevel = logLevel

    /**
     * Files last written more than sec seconds ago are deleted; sec <= 0 keeps every file.
     */
    fun setLogMaxAlive(sec: Long) {
        maxAliveSec = sec
        deleteExpired()
    }

    fun isEnabled(): Boolean = logDir != null && logLevel != XLogLevel.LEVEL_NONE

    private fun deleteExpired() {
        val dir = logDir ?: return
        if (maxAliveSec <= 0) {
            return
        }
        val oldest = System.currentTimeMillis() - maxAliveSec * 1000
        dir.listFiles()?.filter { it.isFile && it.lastModified() < oldest }?.forEach { it.delete() }
    }
}
