package com.syvonix.lib.applet.api.audio

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.ICameraWrapper
import com.syvonix.lib.applet.media.camera.closeRetriever
import com.syvonix.lib.applet.media.camera2.CameraFrameCache
import com.syvonix.lib.applet.media.videoencode.VideoCompressTask
import com.syvonix.lib.applet.media.videoencode.VideoEncodeConfig
import com.syvonix.lib.applet.media.videoencode.VideoSlimmer
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat

/**
 * The apiListener constructor parameter is not stored or read anywhere in this class.
 */
class CameraApi(activity: FinAppHomeActivity, apiListener: ApiListener) : BaseApi(activity) {

    private companion object {
        private val TAG = CameraApi::class.java.simpleName
    }

    /**
     * Bound to the main looper so that success results from camera and encoder callbacks are
     * delivered on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the in-flight compression started by stopRecord so onDestroy can cancel it; cleared
     * again in onCancel and onComplete.
     */
    private var compressTask: VideoCompressTask? = null
    /**
     * One frame cache shared by all webviews; its isRunning state is what rejects a second
     * cameraFrameListenerStart.
     */
    private val frameListener = CameraFrameCache(activity, "cameraFrameListenerStart")

    /**
     * invoke is reached only through this one event name; the real operation is read from "cname".
     */
    override fun apis(): Array<String> {
        return arrayOf("cameraContextInvoke")
    }

    /**
     * A null event or param returns without any callback, so the caller gets no reply in that
     * case.
     */
    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        if (event == null || param == null) {
            return
        }
        var cname = param.optString("cname") ?: return
        FinAppTrace.d(TAG, "invoke: $param")
        // Any early return here also ends the request with no callback.
        val appId = FinAppDataSource.getAppId() ?: return
        val appletScope = AppletScopeManager(context, appId)
        // Both scope beans must resolve for every cname, so if "scope.record" has no bean even
        // takePhoto or stopRecord returns silently.
        val cameraScope = AppletScopeBean.getBean(context, "scope.camera") ?: return
        val recordScope = AppletScopeBean.getBean(context, "scope.record") ?: return
        when (cname) {
            "cameraFrameListenerStart" -> {
                appletScope.requestScope(
                    arrayOf(cameraScope)
                ) { granted ->
                    if (granted) {
                        startCameraFrameListener(param, callback)
                    } else {
                        // The callback is only answered from inside the requestScope lambda, so a
                        // grant or denial decides the reply.
                        callback?.authDeny(cname)
                    }
                }
            }
            "startRecord" -> {
                appletScope.requestScope(
                    arrayOf(cameraScope,
                        recordScope)
                ) { granted ->
                    if (granted) {
                        startRecord(cname, callback)
                    } else {
                        callback?.authDeny(cname)
                    }
                }
            }
            "stopRecord" -> {
                // Stopping needs no scope request; stopRecord checks the camera state itself.
                stopRecord(param, callback)
            }
            "takePhoto" -> {
                appletScope.requestScope(
                    arrayOf(cameraScope)
                ) { granted ->
                    if (granted) {
                        takePhoto(param, callback)
                    } else {
                        callback?.authDeny(cname)
                    }
                }
            }
            "cameraFrameListenerStop" -> {
                stopCameraFrameListener(param, callback)
            }
            "removeCamera" -> {
                // getInt throws a JSONException when "webviewId" is missing or not numeric, and
                // nothing here catches it.
                val webviewId = param.getInt("webviewId")
                // The reply depends only on the boolean closeCamera returns for this webview.
                if (CameraManager.closeCamera(webviewId)) {
                    callback?.onSuccess(JSONObject().apply {
                        put("errMsg", "removeCamera:ok")
                    })
                } else {
                    callback?.onFail(JSONObject().apply {
                        put("errMsg", "removeCamera:fail")
                    })
                }
            }
            "cameraFrameListenerRemove" -> {
                removeCameraFrameListener(param, callback)
            }
            else -> {
                // Unknown cname values are only logged; the callback is never called.
                FinAppTrace.d(TAG, "invoke event=$event param=$param")
            }
        }
    }

    /**
     * Cancelling before stopping the frame cache ends both background jobs this instance started.
     */
    override fun onDestroy() {
        super.onDestroy()
        compressTask?.let {
            // Passes true to cancel, which can lead the listener's onCancel to fail the pending
            // stopRecord callback.
            it.cancel(true)
            compressTask = null
        }
        frameListener.stop()
    }

    private fun takePhoto(param: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasCamera()) {
            callback?.onFail()
            return
        }

        if (!context.isPermissionGranted(Manifest.permission.CAMERA)) {
            callback?.onFail()
            return
        }

        // takePhoto fails without any message when there is no camera, no CAMERA permission, or
        // isScanCodeMode() is true.
        if (CameraManager.getCamera().isScanCodeMode()) {
            callback?.onFail()
            return
        }

        // getJSONObject and getString throw if "data" or "quality" is absent, after the camera
        // checks have passed.
        val data = param.getJSONObject("data")
        val quality = data.getString("quality")

        val camera = CameraManager.getCamera()
        camera.takePhoto(quality, object : ICameraWrapper.TakePhotoCallback {
            override fun onSuccess(output: String) {
                val oldFile = File(output)
                val newFile = File(oldFile.parentFile, "tmp_${oldFile.name}")
                // The boolean result of renameTo is not checked, so the path is reported whether
                // or not the rename happened.
                oldFile.renameTo(newFile)
                val tempImagePath = "finfile://${newFile.name}"
                mainHandler.post(object : Runnable {
                    override fun run() {
                        callback?.apply {
                            val result = JSONObject()
                            result.put("errMsg", "takePhoto:ok")
                            result.put("tempImagePath", tempImagePath)
                            onSuccess(result)
                        }
                    }
                })
            }

            // Unlike onSuccess, this is not posted to mainHandler, so onFail runs on whichever
            // thread the camera calls it from.
            override fun onError(t: Throwable) {
                callback?.onFail()
            }
        })
    }

    /**
     * cname is passed only so the permission-failure replies can name the operation.
     */
    private fun startRecord(cname: String, callback: ICallback?) {
        if (!CameraManager.hasCamera()) {
            FinAppTrace.d(TAG, "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        if (CameraManager.getCamera().isScanCodeMode()) {
            FinAppTrace.d(TAG, "startRecord fail(ScanMode)")
            callback?.onFail()
            return
        }

        // startRecord goes ahead only when isScanCodeMode() and isRecording() are both false, and
        // stopRecord below requires isRecording() to be true.
        if (CameraManager.getCamera().isRecording()) {
            FinAppTrace.d(TAG, "startRecord fail(Already recording)")
            callback?.onFail()
            return
        }

        (context as Activity).checkPermissions(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            {
                // When permissions are granted this starts recording and reports ok. The
                // second, empty lambda ignores that outcome.
                CameraManager.getCamera().startRecording()
                callback?.apply {
                    val result = JSONObject()
                    result.put("errMsg", "startRecord:ok")
                    onSuccess(result)
                }
            },
            {
            },
            { noGrantedPermission ->
                callback?.unauthorized(cname, noGrantedPermission)
            },
            {
                // The fourth lambda answers with disableAuthorized, so the caller sees a reply
                // distinct from the not-granted case.
                callback?.disableAuthorized(cname)
            }
        )
    }

    private fun stopRecord(param: JSONObject, callback: ICallback?) {
        if (!CameraManager.hasCamera()) {
            FinAppTrace.d(TAG, "stopRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        if (CameraManager.getCamera().isScanCodeMode()) {
            FinAppTrace.d(TAG, "stopRecord fail(ScanMode)")
            callback?.onFail()
            return
        }

        if (!CameraManager.getCamera().isRecording()) {
            FinAppTrace.d(TAG, "stopRecord fail(Not recording)")
            callback?.onFail()
            return
        }

        // Any failure reading data.compressed, such as a missing object or a non-boolean value,
        // falls back to false, which sends the recording out uncompressed.
        val compressed = try {
            val data = param.getJSONObject("data")
            data.getBoolean("compressed")
        } catch (t: Throwable) {
            false
        }

        // Saves a thumbnail of the first frame, renames the video and reports both temp paths
        val recordFinish: (oldPath: String) -> Unit = { oldPath ->

            val videoFile = File(oldPath)

            val mediaMetadataRetriever = MediaMetadataRetriever()
            val thumbFile = File(videoFile.parentFile, "tmp_thumb_${videoFile.name.replace(".mp4", ".jpg")}")
            try {
                // Exceptions from setDataSource or the file stream propagate out of recordFinish,
                // but the finally block still closes the retriever first.
                mediaMetadataRetriever.setDataSource(oldPath)
                // Takes the frame at time 0 for the thumbnail, which is written as JPEG at quality
                // 75.
                val bitmap = mediaMetadataRetriever.getFrameAtTime(0L)
                val fileOutputStream = FileOutputStream(thumbFile)
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream)
                    fileOutputStream.flush()
                } finally {
                    fileOutputStream.close()
                }

                // The bitmap is recycled only after the stream has been closed in the inner
                // finally.
                bitmap.recycle()
            } finally {
                closeRetriever(mediaMetadataRetriever)
            }

            val tempThumbPath = "finfile://${thumbFile.name}"

            val newFile = File(videoFile.parentFile, "tmp_${videoFile.name}")
            videoFile.renameTo(newFile) // rename mp4 file

            val tempVideoPath = "finfile://${newFile.name}"

            mainHandler.post(object : Runnable {
                override fun run() {
                    callback?.apply {
                        val result = JSONObject()
                        result.put("errMsg", "stopRecord:ok")
                        result.put("tempThumbPath", tempThumbPath)
                        result.put("tempVideoPath", tempVideoPath)
                        onSuccess(result)
                    }
                }
            })
        }

        // Every path below ends in recordFinish or onFail, so the caller gets one reply per stop.
        CameraManager.getCamera().stopRecord(object : ICameraWrapper.PathCallback {
            override fun onPathReady(output: String) {
                // Without compression recordFinish gets the raw file. For example, a.mp4 yields
                // tmp_thumb_a.jpg and tmp_a.mp4.
                if (compressed) {
                    val originFile = File(output)
                    val mmr = MediaMetadataRetriever()
                    mmr.setDataSource(originFile.absolutePath)
                    // These dimensions are read only for the log line written after compression
                    // succeeds.
                    val originWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val originHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    closeRetriever(mmr)

                    // The compressed copy sits next to the original with a "cps-" prefix. For
                    // example, a.mp4 becomes cps-a.mp4, which recordFinish then reports as
                    // tmp_cps-a.mp4 with thumbnail tmp_thumb_cps-a.jpg.
                    val targetFile = File(originFile.parentFile, "cps-${originFile.name}")
                    // The encoder settings come from VideoEncodeConfig.create on the original
                    // path, and the returned task is kept for cancellation.
                    compressTask = VideoSlimmer.compress(
                        originFile.absolutePath,
                        targetFile.absolutePath,
                        VideoEncodeConfig.create(originFile.absolutePath),
                        object : VideoSlimmer.CompressListener {
                            override fun onStart() {
                                FinAppTrace.d(TAG, "stopRecord VideoSlimmer.compress start")
                            }

                            override fun onSuccess(compressedFile: File) {
                                FinAppTrace.d(TAG, "stopRecord VideoSlimmer.compress onSuccess")

                                val mmr = MediaMetadataRetriever()
                                mmr.setDataSource(compressedFile.absolutePath)
                                val compressedWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                val compressedHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                                closeRetriever(mmr)
                                // This runs before recordFinish because that rename moves
                                // targetFile, after which File.length() would read 0. The
                                // percentage is compressed over original size; 2 MB from 10 MB
                                // logs "20.00%".
                                FinAppTrace.d(
                                    TAG,
                                    "stopRecord compressResult " +
                                            "from(${Formatter.formatFileSize(context, originFile.length())}, [$originWidth x $originHeight]) --> " +
                                            "to(${Formatter.formatFileSize(context, targetFile.length())}, [$compressedWidth x $compressedHeight]) " +
                                            "[${DecimalFormat("0.00").format(
                                                (targetFile.length() * 100.0f / originFile.length()))}%]"
                                )
                                // The compressed file, not the original, becomes the video and
                                // thumbnail source.
                                recordFinish(targetFile.absolutePath)
                            }

                            // Progress updates are ignored; the caller hears only success or
                            // failure.
                            override fun onProgress(progress: Float, timeCost: Long) {

                            }

                            override fun onError(error: Throwable?) {
                                FinAppTrace.d(TAG, "stopRecord VideoSlimmer.compress onError(${error?.message ?: "Unknown error"})")
                                // compressTask is not cleared here, unlike in onCancel and
                                // onComplete.
                                callback?.onFail()
                            }

                            override fun onCancel() {
                                FinAppTrace.d(TAG, "stopRecord VideoSlimmer.compress onCancel")
                                callback?.onFail()
                                compressTask = null
                            }

                            override fun onComplete(timeCost: Long) {
                                // Integer division truncates, so a timeCost of 2500 logs as 2s.
                                FinAppTrace.d(TAG, "stopRecord VideoSlimmer.compress onComplete(timeCost:${timeCost / 1_000}s)")
                                // The uncompressed original is removed once compression completes,
                                // leaving only the cps- file under its tmp_ name.
                                originFile.delete()
                                compressTask = null
                            }
                        }
                    )
                } else {
                    recordFinish(output)
                }
            }
        })
    }

    /**
     * A listener that is already running is reported as a plain failure, not restarted.
     */
    private fun startCameraFrameListener(param: JSONObject, callback: ICallback?) {
        if (frameListener.isRunning()) {
            callback?.onFail()
        } else {
            val webviewId = param.getInt("webviewId")
            // The camera is looked up from webviewId and the context, and its frames feed the
            // shared cache.
            val camera = CameraManager.openCamera(webviewId, context)
            // The cache is started before the frame callback is installed.
            frameListener.start()
            camera.setFrameDataCallback(object: ICameraWrapper.FrameDataCallback {
                override fun onFrameData(data: ByteArray, width: Int, height: Int) {
                    // Frames are dropped while the camera has no device position or frame size.
                    val devicePosition = camera.videoPath ?: return
                    val frameSize = camera.getFrameSize() ?: return
                    // Each frame is passed to the cache along with the camera's videoPath and
                    // frame size.
                    frameListener.enqueueFrame(data, width, height, devicePosition, frameSize)
                }
            })
            // Success is reported as soon as the callback is set, before any frame has arrived.
            callback?.onSuccess(apiOk("startCameraFrameListener"))
        }
    }

    private fun removeCameraFrameListener(param: JSONObject, callback: ICallback?) {
        // The reply is left to the frame cache: takeFrame receives the callback and answers it,
        // and param is not read.
        frameListener.takeFrame(callback)
    }

    private fun stopCameraFrameListener(param: JSONObject, callback: ICallback?) {
        val webviewId = param.getInt("webviewId")
        // openCamera is called again for the webview to get the camera whose frame callback is
        // cleared, so no more frames are enqueued.
        CameraManager.openCamera(webviewId, context).clearFrameDataCallback()
        frameListener.stop()
        // Success is reported whether or not a listener was running.
        callback?.onSuccess(apiOk("stopCameraFrameListener"))
    }
}
