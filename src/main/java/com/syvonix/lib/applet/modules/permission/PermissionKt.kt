@file:JvmName("PermissionKt")

package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat

/**
 * True when every one of [permissions] is granted (always true below Android 6).
 */
fun isPermissionGranted(context: Context, vararg permissions: String): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
    return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}

@JvmName("contextIsPermissionGranted")
fun Context.isPermissionGranted(vararg permissions: String): Boolean = isPermissionGranted(this, *permissions)

/**
 * Asks for whatever of [permissions] is not granted yet and reports the outcome: [onGranted] when
 * all are granted, [onDenied] with the refused ones, [onCancelled] when the request ended without
 * an answer, [onDisallowByApplet] when one of them is not declared by the host app and so cannot be
 * asked for. Only an Activity can ask; from another context the request counts as cancelled.
 */
@JvmOverloads
fun checkPermissions(
    activity: Activity,
    permissions: Array<String>,
    onGranted: () -> Unit,
    onCancelled: (() -> Unit)? = null,
    onDenied: ((Array<String>) -> Unit)? = null,
    onDisallowByApplet: (() -> Unit)? = null
) {
    PermissionRequest(activity, permissions)
        .onGranted(onGranted)
        .onCancelled(onCancelled)
        .onDenied(onDenied)
        .onDisallowByApplet(onDisallowByApplet)
        .go()
}

@JvmName("contextCheckPermissions")
fun Context.checkPermissions(
    permissions: Array<String>,
    onGranted: () -> Unit = {},
    onCancelled: (() -> Unit)? = null,
    onDenied: ((Array<String>) -> Unit)? = null,
    onDisallowByApplet: (() -> Unit)? = null
) {
    val activity = this as? Activity
    if (activity == null) {
        if (isPermissionGranted(this, *permissions)) onGranted() else onCancelled?.invoke()
        return
    }
    checkPermissions(activity, permissions, onGranted, onCancelled, onDenied, onDisallowByApplet)
}

/**
 * The same request as [checkPermissions], built step by step and started by [PermissionRequest.go].
 */
fun askForPermissions(activity: Activity, vararg permissions: String): PermissionRequest =
    PermissionRequest(activity, arrayOf(*permissions))
