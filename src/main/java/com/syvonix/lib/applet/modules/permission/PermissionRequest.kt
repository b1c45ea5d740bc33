package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * One permission request: the callbacks are set first, [go] starts it.
 */
class PermissionRequest(private val activity: Activity, private val permissions: Array<String>) {

    private var granted: (() -> Unit)? = null
    private var cancelled: (() -> Unit)? = null
    private var denied: ((Array<String>) -> Unit)? = null
    private var disallowed: (() -> Unit)? = null

    fun onGranted(callback: (() -> Unit)?) = apply { granted = callback }

    fun onCancelled(callback: (() -> Unit)?) = apply { cancelled = callback }

    fun onDenied(callback: ((Array<String>) -> Unit)?) = apply { denied = callback }

    fun onDisallowByApplet(callback: (() -> Unit)?) = apply { disallowed = callback }

    fun go() {
        if (isPermissionGranted(activity, *permissions)) {
            granted?.invoke()
            return
        }
        val declared = activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        if (permissions.any { declared?.contains(it) != true }) {
            disallowed?.invoke()
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.isFinishing) {
            cancelled?.invoke()
            return
        }
        val fragment = RequestFragment()
        fragment.request = this
        activity.fragmentManager.beginTransaction().add(fragment, RequestFragment.TAG).commitAllowingStateLoss()
    }

    internal fun onResult(resultPermissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isEmpty()) {
            cancelled?.invoke()
            return
        }
        val refused = resultPermissions.filterIndexed { index, _ ->
            grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (refused.isEmpty()) granted?.invoke() else denied?.invoke(refused)
    }

    /**
     * Headless fragment that asks the system and removes itself once the answer has come.
     */
    class RequestFragment : Fragment() {

        internal var request: PermissionRequest? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val pending = request
            if (pending == null) {
                fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                return
            }
            requestPermissions(pending.permissions, REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            request?.onResult(permissions, grantResults)
            request = null
        }

        companion object {
            internal const val TAG = "FinPermissionRequest"
            private const val REQUEST_CODE = 0x5E1
        }
    }
}
