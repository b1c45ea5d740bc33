@file:JvmName("CommonKt")

package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.report.IpcEventReporter
import com.syvonix.lib.applet.report.ReportRecorder

/**
 * One Gson for the whole program.
 */
@get:JvmName("gSonInstance")
val gSon: Gson by lazy { Gson() }

fun getGSon(): Gson = gSon

/**
 * In the applet process events are forwarded to the main process over IPC; elsewhere they are
 * recorded and stored here.
 */
@get:JvmName("eventRecorderInstance")
val eventRecorder: ReportRecorder by lazy {
    val application = FinAppClient.application
    if (application != null && FinAppProcess.isFinAppProcess(application)) IpcEventReporter() else EventRecorder()
}

fun getEventRecorder(): ReportRecorder = eventRecorder

/**
 * The permission the manifest declares for the SDK's own broadcasts, so only this app's
 * processes send and receive them.
 */
fun broadcastPermission(context: Context): String = "${context.packageName}.permission.APPLET_BROADCAST"

@JvmName("contextBroadcastPermission")
fun Context.broadcastPermission(): String = broadcastPermission(this)

fun getAndroidSystemVersion(): String = "Android ${Build.VERSION.RELEASE}"
