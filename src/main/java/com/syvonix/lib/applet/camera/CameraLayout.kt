/*
 * Hosts a camera preview inside a page and drives it from JSON requests that each carry a callback
 * id. Inserting a camera runs as a chain. requestCameraAndInsert asks for the applet's camera
 * scope, then ScopeAuthCallback checks the runtime CAMERA permission. insertCamera parses the
 * parameters, adds a Camera1Preview at the given dp position and prepares the camera, and
 * CameraOpenCallback opens it and reports back. attachPage must run first, because pageCore and
 * appConfig are lateinit and the page callbacks go through pageCore. updateCamera changes
 * position, flash or frame size on the camera held by CameraManager, and window focus changes
 * pause or resume that camera.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.ICameraWrapper
import com.syvonix.lib.applet.media.camera.Camera1Preview
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import com.syvonix.lib.applet.widget.FrameContainer
import com.google.gson.Gson
import com.google.zxing.Result
import org.json.JSONObject
import java.io.File
import java.util.Arrays

/**
 * 相机组件布局
 */
class CameraLayout(context: Context) : FrameContainer(context) {

    /**
     * The Gson instance is created only on first use, which happens in insertCamera.
     */
    private val gSonLazy = lazy { Gson() }
    private val gSon by gSonLazy

    /**
     * Set by attachPage; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var pageCore: PageView
    private lateinit var appConfig: AppConfig
    /**
     * Registered with CameraManager for the webview only after a successful connection, so that a
     * closed camera's preview is removed from this layout.
     */
    private val cameraListener = CameraViewObserver(this)

    private var cameraStarted = false

    fun attachPage(pageCore: PageView, config: AppConfig) {
        this.pageCore = pageCore
        this.appConfig = config
    }

    /**
     * Focus changes act only when the camera permission is granted, a camera exists and it has a
     * device; otherwise the camera state is left as it is.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Because apply is inline, this return leaves onWindowFocusChanged itself, not just the
        // lambda.
        context.apply {
            val isPermitted = isPermissionGranted(Manifest.permission.CAMERA)
            if (!isPermitted) {
                return
            }
        }
        if (!CameraManager.hasCamera()) {
            return
        }
        if (!CameraManager.getCamera().hasDevice()) {
            return
        }
        if (hasWindowFocus) {
            CameraManager.getCamera().resumeCamera()
        } else {
            // On focus loss, any recording in progress is stopped before the camera pauses.
            CameraManager.withCamera {
                if (isRecording()) {
                    stopRecord()
                }
                pauseCamera()
                cameraStarted = true
            }
        }
    }

    /**
     * 请求一个相机并插入到组件中
     */
    fun requestCameraAndInsert(json: String?, callbackId: String?) {
        // A null request is dropped without any callback, so the page never gets an answer.
        if (json == null) {
            return
        }
        context.also {
            // With no app id or no scope bean for scope.camera, the request also ends silently
            // with no callback.
            val appId = FinAppDataSource.getAppId() ?: return
            val appletScopeManager = AppletScopeManager(it, appId)
            val scopeBean = AppletScopeBean.getBean(it, "scope.camera") ?: return
            // The answer arrives in ScopeAuthCallback.allow, which carries the original json and
            // callbackId on to insertCamera.
            appletScopeManager.requestScope(
                scopeBean,
                ScopeAuthCallback(json, callbackId)
            )
        }
    }

    /**
     * 更新相机组件
     * @param json 更新设置的参数
     * @param callbackId 更新结果回调
     */
    fun updateCamera(json: String?, callbackId: String?) {
        if (json == null) {
            return
        }
        // Without a camera the update fails at once; otherwise the cname field selects the change,
        // and getString throws JSONException if that field is missing.
        if (!CameraManager.hasCamera()) {
            pageCore.invokeCallbackHandler(
                callbackId,
                JSONObject().apply {
                    put(
                        "errMsg",
                        "updateCamera:fail - no working camera"
                    )
                }.toString()
            )
            return
        }

        // Malformed json makes JSONObject throw JSONException, which is not caught here.
        val jsonObj = JSONObject(json)
        val cname = jsonObj.getString("cname")
        // A cname other than the three handled here gets no callback.
        when (cname) {
            "devicePosition" -> {
                val camera = CameraManager.getCamera()
                // The camera switches only when it is not at the requested position already.
                if (jsonObj.optString("data") != camera.videoPath) {
                    camera.switchCamera()
                }
                pageCore.invokeCallbackHandler(
                    callbackId,
                    JSONObject().apply {
                        put(
                            "errMsg",
                            "updateCamera:ok"
                        )
                    }.toString()
                )
            }
            "flash" -> {
                // getString throws if data is missing; the string is handed to the camera
                // unchanged.
                val data = jsonObj.getString("data")
                val camera = CameraManager.getCamera()
                camera.setFlashMode(data)
                pageCore.invokeCallbackHandler(
                    callbackId,
                    JSONObject().apply {
                        put(
                            "errMsg",
                            "updateCamera:ok"
                        )
                    }.toString()
                )
            }
            "frameSize" -> {
                // The size is read from its own frameSize key, not from data; an empty or missing
                // value sends no callback.
                val frameSize = jsonObj.optString("frameSize")
                if (frameSize.isNotEmpty()) {
                    val camera = CameraManager.getCamera()
                    camera.setFrameSize(frameSize)
                    pageCore.invokeCallbackHandler(
                        callbackId,
                        JSONObject().apply {
                            put(
                                "errMsg",
                                "updateCamera:ok"
                            )
                        }.toString()
                    )
                }
            }
        }
    }

    private fun insertCamera(json: String, callbackId: String?) {
        // JSON that cannot be parsed is logged and dropped, and the page gets no callback.
        val params = try {
            gSon.fromJson(json, CameraParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }

        // Both the layout and the preview are tagged with the cameraId.
        tag = params.cameraId
        // Sizes and offsets are in dp, and a null one becomes 0. toInt truncates before
        // conversion, so a width of 300.7 is treated as 300 dp.
        val childParams = FrameLayout.LayoutParams(
            params.position.width?.let {
                it.toInt().dpToPixels(context)
            } ?: 0,
            params.position.height?.let { it.toInt().dpToPixels(context) } ?: 0
        ).apply {
            this.leftMargin = params.position.left?.let {
                it.toInt().dpToPixels(context)
            } ?: 0
            this.topMargin = params.position.top?.let {
                it.toInt().dpToPixels(context)
            } ?: 0
        }

        // The preview is added before the camera opens; if the connection fails,
        // CameraOpenCallback removes it again.
        val view = Camera1Preview(context)
        view.tag = params.cameraId
        addView(view, childParams)

        // mkdirs creates the temp directory and any missing parents; its result is not checked.
        val tempPath = File(appConfig.getMiniAppTempPath(context))
        if (!tempPath.exists()) {
            tempPath.mkdirs()
        }

        val appPath = File(appConfig.getMiniAppTempPath(context))
        // The camera is tied to the webview id, and the same id is later used to register
        // cameraListener.
        val camera = CameraManager.openCamera(params.webviewId, context)
        val outputDirs = ICameraWrapper.OutputDirs(tempPath, appPath)
        // prepare calls back onCameraReady, which opens the camera and answers the page.
        camera.prepare(
            view,
            outputDirs,
            CameraOpenCallback(
                camera,
                this,
                view,
                tempPath,
                appPath,
                params,
                callbackId
            )
        )
    }

    /**
     * Being nested rather than inner, it reaches pageCore and cameraListener through the
     * cameraLayout reference.
     */
    private class CameraOpenCallback(
        private val cameraWrapper: ICameraWrapper,
        private val cameraLayout: CameraLayout,
        private val preview: Camera1Preview,
        tempPath: File,
        appPath: File,
        private val params: CameraParams,
        private val callbackId: String?
    ) : ICameraWrapper.CameraListener {
        /**
         * The camera opens with the parsed params, and connect reports whether the camera service
         * was reached.
         */
        override fun onCameraReady(camera: ICameraWrapper) {
            cameraWrapper.open(cameraLayout.context, params) { connect ->
                if (connect) {
                    // In scan mode, each decoded code goes to the page as an onCameraScanCode
                    // event. The event carries the text, the format name, the raw bytes as a list
                    // string and the UTF-8 charset name.
                    if (params.isScanCodeMode()) {
                        cameraWrapper.setScanCallback(object : ICameraWrapper.ScanCallback {
                            override fun onScanned(result: Result) {
                                val resultObj = JSONObject().apply {
                                    put("result", result.text)
                                    put("scanType", result.barcodeFormat.name)
                                    put("rawData", Arrays.toString(result.rawBytes))
                                    put("charset", Charsets.UTF_8.name())
                                }

                                // Calls to the page are posted so that they run on the view's UI
                                // thread.
                                cameraLayout.post {
                                    cameraLayout.pageCore.subscribeHandler(
                                        "onCameraScanCode",
                                        resultObj.toString()
                                    )
                                }
                            }
                        })
                    }
                    cameraLayout.post {
                        cameraLayout.pageCore.invokeCallbackHandler(
                            callbackId,
                            JSONObject().apply {
                                put(
                                    "errMsg",
                                    "insertCamera:ok"
                                )
                                // The success answer also reports the preview's maximum zoom.
                                put("maxZoom", preview.getMaxZoom())
                            }.toString()
                        )
                    }
                    // The close listener is added only on this success path.
                    CameraManager.addCallback(params.webviewId, cameraLayout.cameraListener)
                } else {
                    cameraLayout.post {
                        // On failure, the preview that insertCamera added is removed before the
                        // error is reported.
                        cameraLayout.removeView(preview)
                        cameraLayout.pageCore.invokeCallbackHandler(
                            callbackId,
                            JSONObject().apply {
                                put(
                                    "errMsg",
                                    "insertCamera:fail can not connect to camera service, may using by another app"
                                )
                            }.toString()
                        )
                    }
                }
            }
        }
    }

    /**
     * Declared inner so it can call insertCamera and reach pageCore on the enclosing layout.
     */
    private inner class ScopeAuthCallback(private val json: String, private val callbackId: String?) :
        AppletScopeRequestCallback {
        override fun allow(allow: Boolean) {
            if (allow) {
                (context as Activity).apply {
                    // The lambda in the second argument runs once the permission is granted. Each
                    // refusal path sends its own errMsg.
                    checkPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        {
                            insertCamera(json, callbackId)
                        },
                        onDenied = {
                            pageCore.invokeCallbackHandler(
                                callbackId,
                                JSONObject().apply {
                                    put("errMsg", "insertCamera:fail unauthorized")
                                }.toString()
                            )
                        },
                        onDisallowByApplet = {
                            pageCore.invokeCallbackHandler(
                                callbackId,
                                JSONObject().apply {
                                    put("errMsg", "insertCamera:fail unauthorized disableauthorized")
                                }.toString()
                            )
                        })
                }
            } else {
                // When the scope is refused, the request fails before the system permission is
                // ever asked for.
                pageCore.invokeCallbackHandler(
                    callbackId,
                    JSONObject().apply {
                        put("errMsg", "insertCamera:fail auth deny")
                    }.toString()
                )
            }
        }
    }

    companion object {
        private val TAG = CameraLayout::class.java.simpleName
    }
}
