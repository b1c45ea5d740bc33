/*
 * Keeps a registry of mini-app processes keyed by appId, and uses ActivityManager to find, finish
 * and kill their tasks and processes. addFinAppProcess records a process, makes its appId current,
 * drops any older entry with the same pid and then notifies ProcessBridge. getFinAppProcess evicts
 * entries whose pid is no longer running. A rotating counter picks which numbered home-activity
 * class the next app launches into, and syncFinAppProcesses reseeds that counter from the running
 * processes.
 */
package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ProcessUtils

object FinAppProcessPool {

    /**
     * Only ever grows; nextIndex reduces it modulo the slot count, so the stored value can exceed
     * that count.
     */
    @Volatile
    private var rotationIndex: Int = 0

    /**
     * Returns the counter modulo size, then advances it: with size 3 and a counter of 4 it returns
     * 1 and leaves 5. A size of zero throws ArithmeticException.
     */
    private fun nextIndex(size: Int): Int {
        val index = rotationIndex % size
        rotationIndex++
        return index
    }


    var currentAppId: String? = null
        private set

    /**
     * Keyed by appId; only addFinAppProcess keeps pids unique across entries.
     */
    private val finAppProcessMap: HashMap<String, FinAppProcess> = HashMap()

    fun addFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "addFinAppProcess : $finAppProcess")
        val appId = finAppProcess.appId
        currentAppId = appId
        // Drops any entry with the same pid, such as a process reused for another appId, so one
        // pid never maps to two appIds.
        finAppProcessMap.entries.removeAll {
            it.value.processId == finAppProcess.processId
        }
        finAppProcessMap[appId] = finAppProcess
        ProcessBridge.onFinAppProcessAdded(finAppProcess)
    }

    /**
     * Only logs; the map is untouched here, and entries are dropped by removeFinAppProcess.
     */
    fun onFinAppProcessRemoved(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "removeFinAppProcess : $finAppProcess")
    }

    fun removeFinAppProcess(finAppProcess: FinAppProcess) {
        finAppProcessMap.remove(finAppProcess.appId)
    }

    fun updateFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "updateFinAppProcess : $finAppProcess")
        finAppProcessMap[finAppProcess.appId] = finAppProcess
    }

    fun getFinAppProcess(appId: String): FinAppProcess? {
        FinAppTrace.d("FinAppProcessPool", "getFinAppProcess appId :$appId, $finAppProcessMap")
        val finAppProcess = finAppProcessMap[appId] ?: return null
        val application = FinAppClient.application ?: return null
        // Evicts a stale entry so later lookups and kills don't target a dead pid.
        if (!ProcessUtils.hasProcessWithPid(application, finAppProcess.processId)) {
            FinAppTrace.d("FinAppProcessPool", "getFinAppProcess :$finAppProcess is not exist")
            finAppProcessMap.remove(appId)
            return null
        }
        return finAppProcess
    }

    fun getAppTaskByActivityName(context: Context, activityName: String): ActivityManager.AppTask? {
        FinAppTrace.d("FinAppProcessPool", "getAppTaskByActivityName activityName :$activityName, $finAppProcessMap")
        // appTasks needs API 21, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null
        }
        // Matches by substring, so a short name can match a longer activity name; the first hit in
        // HashMap iteration order wins.
        val finAppProcess = finAppProcessMap.entries
                .firstOrNull { it.value.activityName.contains(activityName) }
                ?.value ?: return null
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.appTasks.find { it.taskInfo.id == finAppProcess.taskId }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getFinAppProcesses(): List<FinAppProcess> {
        // A copy, so callers can iterate while the map changes.
        return ArrayList(finAppProcessMap.values)
    }

    fun setCurrentAppId(currentAppId: String) {
        FinAppProcessPool.currentAppId = currentAppId
        FinAppTrace.d("FinAppProcessPool", "setCurrentAppId : $currentAppId")
    }

    /**
     * With max 3 and a counter of 7, the index is 1, giving FinAppHomeActivity$AppHome1.
     */
    fun getNextAppHomeActivityName(max: Int): String = getAppHomeActivityName(nextIndex(max), max)

    fun getAppHomeActivityName(index: Int, max: Int): String {
        // For a positive max, nextIndex stays below max, so the else branch is reached only when a
        // caller passes index >= max; that call then takes the next rotation slot instead.
        return if (index < max) {
            FinAppHomeActivity::class.java.name + "\$AppHome$index"
        } else {
            getNextAppHomeActivityName(max)
        }
    }

    //同步包内进程列表
    fun syncFinAppProcesses(application: Application) {
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        //清理多余的taskList
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Tasks whose id reads -1 are finished. A task whose info can't be read is kept,
                // so the sweep carries on.
                val needToRemoveTaskIds = am.appTasks
                        .filter {
                            try {
                                it.taskInfo.id == -1
                            } catch (e: Exception) {
                                Log.e("FinAppProcessPool", "syncFinAppProcesses", e)
                                false
                            }
                        }
                needToRemoveTaskIds.forEach {
                    it.finishAndRemoveTask()
                }
            } catch (e: Exception) {
                Log.e("FinAppProcessPool", "syncFinAppProcesses", e)
            }
        }
        val runningAppProcesses = am.runningAppProcesses ?: return
        val needProcesses = runningAppProcesses.filter { FinAppProcess.isFinAppProcessName(it.processName) }
                .toMutableList()
        // Seeds the rotation with the number of running mini-app processes: with two running and
        // max 3, the next index is 2.
        rotationIndex = needProcesses.size
    }

    fun killAllFinAppProcesses() {
        val application = FinAppClient.application ?: return
        // Task ids are collected before the map is cleared at the end.
        val needKillTaskIds = finAppProcessMap.values.map { it.taskId }
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                am.appTasks.filter {
                    try {
                        needKillTaskIds.contains(it.taskInfo.id)
                    } catch (e: Exception) {
                        Log.e("FinAppProcessPool", "killAllFinAppProcesses", e)
                        false
                    }
                }.forEach {
                    it.finishAndRemoveTask()
                }
            } catch (e: Exception) {
                Log.e("FinAppProcessPool", "killAllFinAppProcesses", e)
            }
        }
        val runningAppProcesses = am.runningAppProcesses
        if (runningAppProcesses != null) {
            // Kills every running process whose name passes isFinAppProcessName, including ones
            // missing from the map.
            val needToKillProcesses = runningAppProcesses.filter { FinAppProcess.isFinAppProcessName(it.processName) }
                    .toMutableList()
            needToKillProcesses.forEach {
                Process.killProcess(it.pid)
            }
        }
        finAppProcessMap.clear()
    }

    fun killFinAppProcess(appId: String) {
        // Goes through getFinAppProcess, so for a dead pid the entry is evicted and nothing is
        // killed.
        val finAppProcess = getFinAppProcess(appId) ?: return
        val application = FinAppClient.application ?: return
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                am.appTasks.firstOrNull {
                    try {
                        finAppProcess.taskId == it.taskInfo.id
                    } catch (e: Exception) {
                        Log.e("FinAppProcessPool", "killFinAppProcess", e)
                        false
                    }
                }?.finishAndRemoveTask()
            } catch (e: Exception) {
                Log.e("FinAppProcessPool", "killFinAppProcess", e)
            }
        }
        // The task is finished before the process is killed, and the kill still runs if the task
        // lookup threw.
        Process.killProcess(finAppProcess.processId)
        finAppProcessMap.remove(finAppProcess.appId)
    }

    fun finishActivityTask(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask()
        }
        // 延迟结束当前进程
        Handler(Looper.getMainLooper()).postDelayed({
            Process.killProcess(Process.myPid())
        }, 100)
    }

    fun replaceAppId(appId: String, newAppId: String) {
        if (appId.isBlank()) return
        if (newAppId.isBlank()) return
        if (newAppId == appId) return
        val finAppProcess = finAppProcessMap[appId] ?: return
        //这里只是替换了appId
        finAppProcessMap[newAppId] = FinAppProcess(finAppProcess.processId,
                finAppProcess.taskId,
                finAppProcess.activityName,
                newAppId,
                finAppProcess.appType,
                finAppProcess.appVersion,
                finAppProcess.appMd5,
                finAppProcess.finStoreName,
                finAppProcess.frameworkVersion)
        // The new key is written before the old one is removed; pid, task and the other fields
        // carry over, and currentAppId is left unchanged.
        finAppProcessMap.remove(appId)
    }
}
