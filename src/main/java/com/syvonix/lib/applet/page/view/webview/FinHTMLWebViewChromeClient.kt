/*
 * Acts as the Chrome client for an HTML page web view inside the host activity. Title and load
 * progress are passed on to a ChromeClientCallback, and each progress update also re-runs an
 * environment script in the page. File chooser requests go to a lazily built picker, which relies
 * on forwardActivityResult to get the chosen files back. Geolocation requests are answered through
 * a user dialog, and camera or microphone requests are mapped to Android runtime permissions.
 * Exceeded storage quotas are raised rather than refused.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v7.app.AlertDialog
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import java.util.HashSet

internal class FinHTMLWebViewChromeClient(
    private val activity: Activity,
    private val callback: ChromeClientCallback
) : FullscreenChromeClient(activity) {

    /**
     * Implemented by the page owner; view and title arrive exactly as WebView passes them and may
     * be null.
     */
    interface ChromeClientCallback {
        fun onTitleUpdated(view: WebView?, title: String?)
        fun onProgressUpdated(view: WebView?, progress: Int)
    }

    /**
     * A stateless singleton handed to evaluateJavascript; the script's result string is only
     * traced and otherwise ignored.
     */
    private object EvaluateJsCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String) {
            FinAppTrace.d("Page", "onReceiveValue : $value")
        }
    }

    /**
     * Kept for callers through getWebView and setWebView; the callbacks below use the view WebView
     * passes to them instead.
     */
    private var webView: WebView? = null
    val tag = WebChromeClient::class.java.simpleName
    /**
     * Built on first use, so calling forwardActivityResult before any chooser was shown still
     * creates the picker to receive the result.
     */
    private val filePicker: FinHTMLWebViewFilePicker by lazy { FinHTMLWebViewFilePicker(activity) }

    /**
     * A null view is skipped; running the script repeatedly only resets the environment flag,
     * because the bridge stub is assigned only when window.FinchatJSBridge is absent.
     */
    private fun injectEnvironmentScript(view: WebView?) {
        view ?: return
        // Marks the page as running in a mini program and stubs the JS bridge if it is missing
        view.evaluateJavascript("window.__fcjs_environment='miniprogram'; if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}", EvaluateJsCallback)
    }

    fun getWebView(): WebView? {
        return webView
    }

    fun setWebView(webView: WebView?) {
        this.webView = webView
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        callback.onTitleUpdated(view, title)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Runs on every progress step (for example 10, 60 and 100), so a newly loaded document
        // also gets the globals before the callback is told of the progress.
        injectEnvironmentScript(view)
        callback.onProgressUpdated(view, newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The picker's boolean tells WebView whether the chooser was handled; when it is,
        // filePathCallback is left to the picker to answer.
        return filePicker.onShowFileChooser(filePathCallback, fileChooserParams)
    }

    /**
     * Must be called from the host activity's onActivityResult so the picker can deliver selected
     * files to the pending callback.
     */
    fun forwardActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        filePicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Allow passes retain=true, so WebView can remember the grant for this origin; deny and
        // cancel both pass false/false, so the origin is asked again later.
        AlertDialog.Builder(activity).setMessage("${origin}请求获取您的位置信息?")
            .setPositiveButton("允许", GeolocationOnClickListener(callback, origin))
            .setNegativeButton("不允许") { _, _ -> callback?.invoke(origin, false, false) }
            .setOnCancelListener { callback?.invoke(origin, false, false) }
            .create().show()

    }

    override fun onPermissionRequest(request: PermissionRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only audio and video capture are honoured; a request for, say, only protected media
            // ID ends up empty and is denied below.
            val resources = request.resources.filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }.toTypedArray()
            if (resources.isEmpty()) {
                request.deny()
                return
            }
            // A request for both audio and video maps to {RECORD_AUDIO, CAMERA}; the set avoids
            // duplicates when a resource is listed twice.
            val permissionMappingList = HashSet<String>().apply {
                if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    add(Manifest.permission.RECORD_AUDIO)
                }
                if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    add(Manifest.permission.CAMERA)
                }
            }

            val permissions = permissionMappingList.toTypedArray()
            // Already-held permissions grant the filtered resources at once without prompting;
            // otherwise the outcome of the runtime prompt decides grant or deny.
            if (activity.isPermissionGranted(*permissions)) {
                request.grant(resources)
            } else {
                activity.checkPermissions(
                    permissions,
                    onGranted = GrantPermissionAction(request, resources),
                    onDenied = DenyPermissionCallback(request),
                    onCancelled = DenyPermissionAction(request)
                )
            }
        }
    }


    /**
     * Wraps the request as a function value for checkPermissions; the denied permission names are
     * ignored and the whole request is denied.
     */
    private class DenyPermissionCallback(private val request: PermissionRequest) :
        (Array<String>) -> Unit {
        override fun invoke(permission: Array<String>) = request.deny()
    }

    private class DenyPermissionAction(private val request: PermissionRequest) : () -> Unit {
        override fun invoke() = request.deny()
    }

    /**
     * Grants only the filtered audio or video resources, never the other resources in the original
     * request.
     */
    private class GrantPermissionAction(
        private val request: PermissionRequest,
        private val resources: Array<String>
    ) : () -> Unit {
        override fun invoke() = request.grant(resources)
    }

    private class GeolocationOnClickListener(
        private val callback: GeolocationPermissions.Callback?,
        private val origin: String?
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            callback?.invoke(origin, true, true)
        }
    }


    override fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        Log.e(
            tag,
            "estimatedDatabaseSize:$estimatedDatabaseSize,totalQuota:$totalQuota,url:$url,databaseIdentifier:$databaseIdentifier"
        )
        // Doubles the total quota rather than the estimate, for example a totalQuota of 5 MB
        // becomes 10 MB; a null updater leaves the quota unchanged.
        quotaUpdater?.updateQuota(totalQuota * 2)
    }

    override fun onReachedMaxAppCacheSize(
        requiredStorage: Long,
        quota: Long,
        quotaUpdater: WebStorage.QuotaUpdater?
    ) {
        Log.e(tag, "requiredStorage:$requiredStorage,quota:$quota")
        // Sets the quota to twice the required size, so requiredStorage of 2 MB yields 4 MB.
        quotaUpdater?.updateQuota(requiredStorage * 2)
    }

}
