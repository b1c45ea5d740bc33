/*
 * Keeps a process-wide map from applet id to FinAppProcess records, and uses ActivityManager to
 * find, finish and kill the tasks and OS processes those records describe. addProcess is the entry
 * point: it drops any entry already holding the same pid, kills a different process registered
 * earlier for that id, stores the new record and notifies FinAppProcessRegistry. getProcess and
 * the kill and finish calls built on it prune records whose pid is no longer running. Activity
 * names for launches rotate through a fixed number of FinAppHomeActivity inner-class slots, driven
 * by processCount, which syncProcesses reseeds from the running processes.
 */
package com.syvonix.lib.applet.ipc

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ProcessUtils
import java.util.concurrent.ConcurrentHashMap

object FinAppProcessPool {

    private const val TAG = "FinAppProcessPool"

    /**
     * Each appId holds at most one record, and addProcess keeps each pid under at most one appId.
     */
    private val finAppProcessMap = ConcurrentHashMap<String, FinAppProcess>()
    @Volatile
    private var processCount = 0
    /**
     * Holds the appId most recently passed to addProcess or setCurrentAppId.
     */
    private var currentAppId: String? = null

    /**
     * Uses the value before the increment, so with processCount 7 and finProcessCount 3 it returns
     * 1 and leaves the counter at 8. finProcessCount must be positive, because zero makes the
     * modulo throw ArithmeticException.
     */
    private fun nextIndex(finProcessCount: Int) = processCount++ % finProcessCount

    fun getCurrentAppId(): String? {
        return currentAppId
    }

    fun addProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d(TAG, "addFinAppProcess : $finAppProcess")
        val appId = finAppProcess.appId
        currentAppId = appId
        // Clears any record for this pid under another appId. If the same appId already had this
        // pid, that record goes too, so the check below finds nothing and no kill happens.
        finAppProcessMap.entries.removeAll { it.value.processId == finAppProcess.processId }
        val last = finAppProcessMap[appId]
        // Only a different pid is killed. killProcess goes through getProcess, so an old pid that
        // has already died is simply pruned from the map.
        if (last != null && last.processId != finAppProcess.processId) {
            killProcess(appId)
        }
        // The new record is stored after the kill because killProcess removes the appId entry, and
        // doing it the other way round would delete the new record.
        finAppProcessMap[appId] = finAppProcess
        FinAppProcessRegistry.onProcessAdded(finAppProcess)
    }

    fun removeProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d(TAG, "removeFinAppProcess : $finAppProcess")
    }

    /**
     * Drops the record without finishing its task or killing its process, unlike killProcess.
     */
    fun evictProcess(finAppProcess: FinAppProcess) {
        finAppProcessMap.remove(finAppProcess.appId)
    }

    fun updateProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d(TAG, "updateFinAppProcess : $finAppProcess")
        finAppProcessMap[finAppProcess.appId] = finAppProcess
    }

    fun getProcess(appId: String): FinAppProcess? {
        FinAppTrace.d(TAG, "getFinAppProcess appId :$appId, $finAppProcessMap")
        val finAppProcess = finAppProcessMap[appId] ?: return null
        // With no application the record is kept and null is returned, so nothing is pruned.
        val context = FinAppClient.application ?: return null
        if (ProcessUtils.isProcessRunning(context, finAppProcess.processId)) {
            return finAppProcess
        }

        FinAppTrace.d(TAG, "getFinAppProcess :$finAppProcess is not exist")
        // The pid is no longer running, so the stale record is removed before returning null.
        finAppProcessMap.remove(appId)
        return null
    }

    fun getProcessByActivityName(activityName: String): FinAppProcess? {
        FinAppTrace.d(TAG, "getFinAppProcessByActivityName className :$activityName, $finAppProcessMap")
        for (finAppProcess in finAppProcessMap.values) {
            // This is a substring test, and the first hit in the map's unordered iteration wins. A
            // query ending in "AppHome1" also matches a stored name ending in "AppHome10".
            if (finAppProcess.activityName.contains(activityName)) {
                return finAppProcess
            }
        }
        return null
    }

    fun getAppTaskByActivityName(context: Context, activityName: String): ActivityManager.AppTask? {
        FinAppTrace.d(TAG, "getAppTaskByActivityName activityName :$activityName, $finAppProcessMap")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 5.0 以下系统不支持 appTasks
            return null
        }
        val finAppProcess = finAppProcessMap.values.find {
            it.activityName.contains(activityName)
        } ?: return null
        try {
            val systemService = context.getSystemService(Context.ACTIVITY_SERVICE)
            val activityManager = systemService as ActivityManager
            activityManager.appTasks.forEach {
                // The record is found by the same substring match, and the AppTask is chosen by
                // comparing its task id with the recorded taskId.
                if (it.taskInfo.id == finAppProcess.taskId) {
                    return it
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getProcesses(): List<FinAppProcess> {
        return finAppProcessMap.values.toList()
    }

    fun setCurrentAppId(currentAppId: String) {
        this.currentAppId = currentAppId
        FinAppTrace.d(TAG, "setCurrentAppId : $currentAppId")
    }

    fun nextActivityName(finProcessCount: Int): String {
        val index = nextIndex(finProcessCount)
        return activityNameFor(index, finProcessCount)
    }

    fun activityNameFor(index: Int, finProcessCount: Int): String {
        // For example, index 2 with a count of 5 yields the FinAppHomeActivity name followed by
        // "$AppHome2". An index at or above the count falls back to the next round-robin slot.
        if (index < finProcessCount) {
            return FinAppHomeActivity::class.java.name + "\$AppHome" + index
        }
        return nextActivityName(finProcessCount)
    }

    fun syncProcesses(application: Application) {
        val systemService = application.getSystemService(Context.ACTIVITY_SERVICE)
        val activityManager = systemService as ActivityManager

        // 关闭 taskId 为 -1 的 appTask
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var exception: Exception? = null
            try {
                val killTasks = activityManager.appTasks
                    .filter {
                        val id: Int
                        try {
                            id = it.taskInfo.id
                        } catch (e: Exception) {
                            Log.e(TAG, "syncFinAppProcesses", e)
                            return@filter false
                        }
                        return@filter id == -1
                    }
                killTasks.forEach {
                    it.finishAndRemoveTask()
                }
            } catch (e: Exception) {
                exception = e
            }
            exception?.let {
                Log.e(TAG, "syncFinAppProcesses", it)
            }
        }

        val runningAppProcesses =
            activityManager.runningAppProcesses ?: return
        val finAppProcessList =
            runningAppProcesses.filter { FinAppProcess.isFinAppProcess(it.processName) }
        // If 2 applet processes are running and 5 slots are used, the next nextIndex call returns
        // 2.
        processCount = finAppProcessList.size
    }

    fun killAllProcesses() {
        val context = FinAppClient.application ?: return
        val systemService = context.getSystemService(Context.ACTIVITY_SERVICE)
        val activityManager = systemService as ActivityManager
        // 去最近任务列表中移除相关tasks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var exception: Exception? = null
            try {
                activityManager.appTasks.forEach {
                    try {
                        val filter =
                            finAppProcessMap.values.filter { p -> p.taskId == it.taskInfo.id }
                        // A task is removed only if at least one registered record points at it
                        // and none of those records is single-task. Tasks with no record are left
                        // alone.
                        if (filter.isNotEmpty() && filter.none { p -> p.isSingleTask }) {
                            it.finishAndRemoveTask()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "killAllFinAppProcesses", e)
                    }
                }
            } catch (e: Exception) {
                exception = e
            }
            exception?.let {
                Log.e(TAG, "killAllFinAppProcesses", it)
            }
        }

        val runningAppProcesses = activityManager.runningAppProcesses
        runningAppProcesses?.forEach {
            // Every running process that isFinAppProcess accepts is killed, whether or not it has
            // a record in the map.
            if (FinAppProcess.isFinAppProcess(it.processName)) {
                Process.killProcess(it.pid)
            }
        }

        finAppProcessMap.clear()
    }

    fun killProcess(appId: String) {
        // getProcess runs first, so a dead pid is only pruned, and the task is finished before the
        // process is killed.
        val process = getProcess(appId) ?: return
        finishProcessTask(process)
        Process.killProcess(process.processId)
        finAppProcessMap.remove(process.appId)
    }

    fun finishTaskByAppId(appId: String) {
        val process = getProcess(appId) ?: return
        finishProcessTask(process)
    }

    private fun finishProcessTask(finAppProcess: FinAppProcess) {
        // Single-task processes keep their task. Otherwise only the first task whose id matches is
        // finished and removed.
        if (finAppProcess.isSingleTask) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        val context = FinAppClient.application ?: return
        val systemService = context.getSystemService(Context.ACTIVITY_SERVICE)
        val activityManager = systemService as ActivityManager
        var exception: Exception? = null
        try {
            for (task in activityManager.appTasks) {
                val matched: Boolean
                try {
                    matched = finAppProcess.taskId == task.taskInfo.id
                } catch (e: Exception) {
                    // If one task's info cannot be read, it is skipped and the loop goes on to the
                    // remaining tasks.
                    Log.e(TAG, "finishAndRemoveTask ${finAppProcess.appId}, ${e.localizedMessage}")
                    continue
                }
                if (matched) {
                    task.finishAndRemoveTask()
                    return
                }
            }
        } catch (e: Exception) {
            exception = e
        }
        exception?.let {
            Log.e(TAG, "finishAndRemoveTask ${finAppProcess.appId}, ${it.localizedMessage}")
        }
    }

    fun renameProcess(appId: String, newAppId: String) {
        if (appId.isBlank()) {
            return
        }
        if (newAppId.isBlank()) {
            return
        }
        if (newAppId == appId) {
            return
        }
        // Nothing is done for blank or identical ids, or when appId has no record.
        val process = finAppProcessMap[appId] ?: return
        // The record is copied field by field under the new id, and any record already held by
        // newAppId is overwritten. The new entry is written before the old key is removed, and
        // FinAppProcessRegistry is not notified.
        finAppProcessMap[newAppId] = FinAppProcess(
            processId = process.processId,
            taskId = process.taskId,
            activityName = process.activityName,
            appId = newAppId,
            appType = process.appType,
            appVersion = process.appVersion,
            appMd5 = process.appMd5,
            finStoreName = process.finStoreName,
            frameworkVersion = process.frameworkVersion,
            isSingleTask = process.isSingleTask
        )
        finAppProcessMap.remove(appId)
    }
}
