/*
 * Hosts camera preview views for a mini-app page and connects page requests to the shared
 * CameraManager, answering each request through PageCore callbacks as JSON with an errMsg field.
 * attach must run before any other call, because pageCore and appConfig are lateinit. An insert
 * goes from requestCameraPermission through the scope.camera check and the Android CAMERA
 * permission into insertCamera. insertCamera adds a CameraTextureView and opens the camera, and
 * CameraOpenCallback then reports the result and registers a CameraChildListener. Window focus
 * changes close, pause and reopen the camera, and the paused flag tracks which of these has
 * happened.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.device.ScanCodeApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.extensions.display.dp2px
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.ICameraWrapper
import com.syvonix.lib.applet.media.view.CameraTextureView
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.widget.WrapContentFrameLayout
import com.google.gson.Gson
import com.google.zxing.Result
import org.json.JSONObject
import java.io.File

class CameraLayout(context: Context) : WrapContentFrameLayout(context) {

    private lateinit var appConfig: AppConfig
    private lateinit var pageCore: PageCore

    /**
     * Registered with CameraManager only after a camera is prepared successfully, so it can remove
     * the preview child when that camera closes.
     */
    private val cameraListener = CameraChildListener(this)

    private val gSon by lazy { Gson() }
    /**
     * True from a focus-loss pause until the matching reopen, which keeps onWindowFocusChanged
     * from pausing twice or reopening a camera it never paused.
     */
    private var paused = false

    /**
     * Runs once attachView has the view ready, prepares the camera with the request params and
     * reports success or failure to the page under callbackId.
     */
    private class CameraOpenCallback(
        private val cameraWrapper: ICameraWrapper,
        private val layout: CameraLayout,
        private val view: CameraTextureView,
        outputDir: File,
        tmpDir: File,
        private val params: CameraParams,
        private val callbackId: String?
    ) : ICameraWrapper.CameraReadyListener {

        override fun onReady(wrapper: ICameraWrapper) {
            FinAppTrace.d(TAG, "onPrepared")
            cameraWrapper.prepare(layout.context, params) {
                FinAppTrace.d(TAG, "onPrepared open success=$it")
                // On success the page receives maxZoom read from the view; on failure the preview
                // view added by insertCamera is removed, so no dead child stays in the layout.
                if (it) {
                    if (params.isScanCodeMode()) {
                        cameraWrapper.setScanCallback(ScanCodeListener(layout))
                    }
                    // post queues the callback on the UI thread that owns the view, because
                    // prepare reports through a lambda.
                    layout.post {
                        val result = JSONObject()
                            .put("errMsg", "insertCamera:ok")
                            .put("maxZoom", view.maxZoom)
                        layout.pageCore
                            .invokeCallbackHandler(callbackId, result.toString())
                    }
                    CameraManager.addListener(params.webviewId, layout.cameraListener)
                } else {
                    layout.post {
                        layout.removeView(view)
                        val result = JSONObject()
                            .put("errMsg", "insertCamera:fail can not connect to camera service, may using by another app")
                        layout.pageCore
                            .invokeCallbackHandler(
                                callbackId,
                                result.toString()
                            )
                    }
                }
            }
        }
    }

    private fun insertCamera(params: String, callbackId: String?) {
        // Malformed params make insertCamera return without answering callbackId, so the page gets
        // no result.
        val cameraParams = try {
            gSon.fromJson(params, CameraParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        // The layout and its preview view both carry the camera id as their tag.
        this.tag = cameraParams.cameraId
        val context = context
        // Each position value is truncated to an Int before dp2px, so 120.9 becomes 120. A missing
        // value gives 0, which for width or height is an explicit zero size, not wrap or match
        // parent.
        val width = when (val positionWidth = cameraParams.position.width) {
            null -> 0
            else -> dp2px(positionWidth.toInt(), context)
        }
        val height = when (val positionHeight = cameraParams.position.height) {
            null -> 0
            else -> dp2px(positionHeight.toInt(), context)
        }
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.leftMargin =
            when (val positionLeft = cameraParams.position.left) {
                null -> 0
                else -> dp2px(positionLeft.toInt(), context)
            }
        layoutParams.topMargin =
            when (val positionTop = cameraParams.position.top) {
                null -> 0
                else -> dp2px(positionTop.toInt(), context)
            }
        val view = CameraTextureView(context)
        view.tag = cameraParams.cameraId
        addView(view, layoutParams)

        val appConfig = appConfig
        // Both dirs use the same per-user temp path, and only outputDir is created if missing.
        val outputDir = File(appConfig.getMiniAppTempPathWithUserId(context))
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        val tmpDir = File(appConfig.getMiniAppTempPathWithUserId(context))
        // The camera is opened per webviewId, and CameraOpenCallback.onReady continues the setup
        // after the view is attached.
        val cameraWrapper = CameraManager.openCamera(cameraParams.webviewId, context)
        cameraWrapper.attachView(
            view, ICameraWrapper.OutputDirs(
                outputDir,
                tmpDir
            ),
            CameraOpenCallback(
                cameraWrapper,
                this,
                view,
                outputDir,
                tmpDir,
                cameraParams,
                callbackId
            )
        )
    }

    /**
     * Receives the user's answer for scope.camera. On allow, insertCamera still waits for the
     * Android CAMERA permission.
     */
    private inner class ScopeRequestCallback(
        private val params: String,
        private val callbackId: String?
    ) : AppletScopeRequestCallback {

        override fun allow(allow: Boolean) {
            if (allow) {
                (context as Activity).checkPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    onGranted = {
                        insertCamera(params, callbackId)
                    },
                    onUnauthorized = {
                        val result = JSONObject()
                            .put(
                                "errMsg",
                                "insertCamera:fail unauthorized"
                            )
                        pageCore
                            .invokeCallbackHandler(callbackId, result.toString())
                    },
                    onDisableAuthorized = {
                        val result = JSONObject()
                            .put(
                                "errMsg",
                                "insertCamera:fail unauthorized disableauthorized"
                            )
                        pageCore
                            .invokeCallbackHandler(callbackId, result.toString())
                    }
                )
            } else {
                val result = JSONObject()
                    .put(
                        "errMsg",
                        "insertCamera:fail auth deny"
                    )
                pageCore.invokeCallbackHandler(callbackId, result.toString())
            }
        }
    }

    /**
     * Must be called before any request or focus change, since pageCore and appConfig are lateinit
     * and read there.
     */
    fun attach(pageCore: PageCore, config: AppConfig) {
        this.pageCore = pageCore
        this.appConfig = config
    }

    /**
     * Returns with no callback when params, the app id or the scope.camera bean is missing.
     */
    fun requestCameraPermission(params: String?, callbackId: String?) {
        if (params == null) {
            return
        }
        val appId = AppletHolder.appRuntime.getAppId() ?: return
        val scopeManager = AppletScopeManager(context, appId)
        val scopeBean =
            AppletScopeBean.getBean(context, "scope.camera") ?: return
        scopeManager.requestScope(
            scopeBean, ScopeRequestCallback(
                params,
                callbackId
            )
        )
    }

    /**
     * Acts on the single camera held by CameraManager, chosen by cname. A malformed params string
     * or a missing cname throws from JSONObject, and an unknown cname returns without answering
     * callbackId.
     */
    fun updateCamera(params: String?, callbackId: String?) {
        if (params == null) {
            return
        }
        if (CameraManager.isCameraClosed()) {
            val result = JSONObject()
                .put("errMsg", "updateCamera:fail - no working camera")
            pageCore.invokeCallbackHandler(callbackId, result.toString())
            return
        }

        val json = JSONObject(params)
        val cname = json.getString("cname")
        when (cname) {
            "flash" -> {
                val flashMode = json.getString("data")
                val cameraWrapper = CameraManager.getCameraWrapper()
                cameraWrapper.setFlashMode(flashMode)
                val result = JSONObject()
                    .put("errMsg", "updateCamera:ok")
                pageCore.invokeCallbackHandler(callbackId, result.toString())
            }
            "devicePosition" -> {
                val cameraWrapper = CameraManager.getCameraWrapper()
                // No data value is read for devicePosition, so the change is left entirely to
                // switchDevicePosition.
                cameraWrapper.switchDevicePosition()
                val result = JSONObject()
                    .put("errMsg", "updateCamera:ok")
                pageCore.invokeCallbackHandler(callbackId, result.toString())
            }
            "frameSize" -> {
                // frameSize reads the key frameSize, not data. optString yields an empty string
                // when the key is absent, which skips both the update and the callback.
                val frameSize = json.optString("frameSize")
                if (frameSize.isNotEmpty()) {
                    val cameraWrapper = CameraManager.getCameraWrapper()
                    cameraWrapper.setFrameSize(frameSize)
                    val result = JSONObject()
                        .put("errMsg", "updateCamera:ok")
                    pageCore.invokeCallbackHandler(callbackId, result.toString())
                }
            }
        }
    }

    /**
     * Forwards each decoded code to the page as an onCameraScanCode event. type is the ZXing
     * BarcodeFormat name, such as QR_CODE, and is also written into the result JSON.
     */
    private class ScanCodeListener(private val layout: CameraLayout) : ICameraWrapper.ScanCallback {
        override fun onScanned(result: Result) {
            val type = result.barcodeFormat.name
            val json = ScanCodeApi.buildResult(result.text, type, null)
                .put("type", type)
            layout.post {
                layout.pageCore.subscribeWebViewHandler(
                    "onCameraScanCode",
                    json.toString()
                )
            }
        }
    }

    /**
     * Checks only direct children, returning true for the first one that implements CameraDevice.
     */
    private fun hasCameraChild(): Boolean {
        val count = childCount
        for (index in 0 until count) {
            val child = getChildAt(index)
            if (child is CameraDevice) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing unless the CAMERA permission is granted, a camera is open and its wrapper is
     * available. Losing focus closes a running camera and pauses it once if a camera child exists.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        val context = context
        if (!context.isPermissionGranted(Manifest.permission.CAMERA)) {
            return
        }
        if (CameraManager.isCameraClosed()) {
            return
        }
        val cameraWrapper = CameraManager.getCameraWrapper()
        if (!cameraWrapper.isAvailable()) {
            return
        }
        if (hasWindowFocus) {
            // Focus regained: bring the camera back if it was set aside on focus loss
            if (hasCameraChild() && paused) {
                // hasWindowFocus is read again when the block runs, so focus that was lost again
                // during the delay does not trigger a reopen.
                val focusCheck = {
                    if (hasWindowFocus()) {
                        CameraManager.getCameraWrapper().reopen()
                        paused = false
                    }
                }
                // On API 21 and below the reopen waits 500 ms after focus returns, while newer
                // versions reopen at once.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    postDelayed({
                        focusCheck()
                    }, 500)
                } else {
                    focusCheck()
                }
            }
        } else {
            // close runs before the pause check, so a running camera is closed even when there is
            // no camera child or it is already paused.
            CameraManager.withCamera {
                if (it.isRunning()) {
                    it.close()
                }
                if (hasCameraChild() && paused.not()) {
                    it.pause()
                    paused = true
                }
            }
        }
    }

    companion object {
        private val TAG = CameraLayout::class.java.simpleName
    }

}
