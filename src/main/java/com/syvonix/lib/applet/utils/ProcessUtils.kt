/*
 * Tells which process this code runs in and whether a pid is alive. The process name comes from
 * Application.getProcessName on API 28 and later, and from the activity manager's list of running
 * processes otherwise.
 */
package com.syvonix.lib.applet.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.syvonix.lib.applet.ipc.FinAppProcess

object ProcessUtils {

    @JvmStatic
    fun getCurrentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        return getProcessName(context)
    }

    /**
     * The name of the process this code runs in, looked up by pid; null when it is not listed.
     */
    @JvmStatic
    fun getProcessName(context: Context): String? {
        val pid = Process.myPid()
        // Matches on the current pid, giving null when the activity manager is missing or does not
        // list this process.
        return runningProcesses(context)?.firstOrNull { it.pid == pid }?.processName
    }

    /**
     * The main process carries the package name by default, so a process named "pkg:remote"
     * returns false.
     */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean = context.packageName == getCurrentProcessName(context)

    @JvmStatic
    fun isAppletProcess(context: Context): Boolean = FinAppProcess.isFinAppProcess(context)

    @JvmStatic
    fun hasProcessWithPid(context: Context, pid: Int): Boolean =
        runningProcesses(context)?.any { it.pid == pid } ?: false

    @JvmStatic
    fun isProcessRunning(context: Context, pid: Int): Boolean = hasProcessWithPid(context, pid)

    private fun runningProcesses(context: Context): List<ActivityManager.RunningAppProcessInfo>? {
        // as? gives null rather than throwing when the service is not an ActivityManager, and
        // runningAppProcesses itself may also be null.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return manager?.runningAppProcesses
    }
}
