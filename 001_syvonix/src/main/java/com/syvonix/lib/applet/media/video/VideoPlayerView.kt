/*
 * Hosts one video player's display as three stacked layers: a video surface, a bullet-comment
 * ("danmu") overlay and a cover/controller view. Playback comes from a player that
 * PlayerServiceManager looks up by the current pageId and playerId, so bind must set those ids
 * before anything uses iPlayer or options. The player's state, progress and frame-capture
 * callbacks drive the overlay through a time-sorted DanmuBuffer. On each progress tick,
 * PositionListener shows the buffered comments that fall in the elapsed window and drains locally
 * sent comments into the buffer. saveScreenshot captures the current frame and writes it to the
 * gallery or to an app temp file, depending on the scope and storage permissions granted.
 */
package com.syvonix.lib.applet.media.video

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Surface
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.d.screen.ensureDirectory
import com.syvonix.lib.applet.ui.isNotFalse
import com.syvonix.lib.applet.ui.justAs
import com.syvonix.lib.applet.d.screen.orZero
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.gesture2.SwipeDirection as DanmuMode
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.DanmuItem
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import com.syvonix.lib.applet.utils.AsyncTaskFactory
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.LinkedList

/**
 * Receives surface create and destroy events from its own VideoView and passes the Surface to, or
 * detaches it from, whichever player is bound at that moment.
 */
class VideoPlayerView(context: Context) : FrameLayout(context), VideoView.SurfaceChangeCallback {

    private val surfaceView = VideoView(context)
    private val textureView = DanmuTextureView(context)
    private val coverView = VideoController(context)
    /**
     * Holds the rolling debug log display; it starts GONE, and while it stays GONE printLog sends
     * text to the trace log instead.
     */
    private val logView = TextView(context).apply {
        maxLines = 10
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        setBackgroundColor(Color.argb(0x40, 0x00, 0x00, 0x00))
        setTextColor(Color.WHITE)
        visibility = GONE
    }
    private val logLines = LinkedList<String>()

    companion object {
        // Keeps the received comments sorted by timeInMills so that fetchDanmus can pick out a
        // time window; active and paused both gate any fetch.
        private class DanmuBuffer {

            private val danmuList = ArrayList<DanmuItem>()
            private var active = false
            private var paused = false

            /**
             * @return 是否接收弹幕
             */
            fun isActive(): Boolean {
                return active
            }

            /**
             * 设置是否接收弹幕
             * @param active true 接收弹幕   false 不接受弹幕
             */
            fun setActive(active: Boolean) {
                this.active = active
            }

            /**
             * 用新的弹幕列表覆盖已有的
             */
            fun replaceDanmus(list: List<DanmuItem>) {
                danmuList.clear()
                danmuList.addAll(list)
            }

            /**
             * 暂停使用弹幕缓冲区的数据
             */
            fun pause() {
                paused = true
            }

            /**
             * 恢复使用弹幕缓冲区的数据
             */
            fun resume() {
                paused = false
            }

            fun insertDanmu(danmuItem: DanmuItem) {
                // Runs a binary search over indices start..end and returns the insertion index, or
                // -1 when the list is empty. Equal times go after existing ones: inserting 20 into
                // [10, 20] reaches the two-element branch, where 20 >= 20 gives end + 1 = 2.
                fun findInsertIndex(dmItem: DanmuItem, start: Int, end: Int): Int {
                    if (danmuList.isEmpty()) {
                        return -1
                    }
                    if (danmuList.size == 1) {
                        return if (dmItem.timeInMills < danmuList[0].timeInMills) {
                            0
                        } else {
                            1
                        }
                    }
                    //大小为0或1的，上一步已经处理
                    if ((end - start) == 1) {
                        //already length will be 2
                        //此时只有两个值，dmItem可能在两个值之前、之中或之后
                        return when {
                            dmItem.timeInMills < danmuList[start].timeInMills -> start
                            dmItem.timeInMills >= danmuList[end].timeInMills -> end + 1
                            else -> end
                        }
                    }
                    // With at least three elements in range, copy + 1 never passes end. Tracing
                    // [10, 20, 30] with 25 inserted: copy = 1, and 20 <= 25 < 30 gives index 2.
                    val copy = (end + start) / 2
                    val c = danmuList[copy]
                    val d = danmuList[copy + 1]
                    return if (c.timeInMills <= dmItem.timeInMills && d.timeInMills > dmItem.timeInMills) {
                        copy + 1
                    } else {
                        if (danmuItem.timeInMills >= c.timeInMills) {
                            //从右侧区寻找
                            findInsertIndex(dmItem, copy, end)
                        } else {
                            findInsertIndex(dmItem, start, copy)
                        }
                    }
                }

                // Searches the whole list; end is size - 1, which is -1 for an empty list, but the
                // empty check inside returns first.
                val a2 = findInsertIndex(danmuItem, 0, danmuList.size - 1)
                if (a2 < 0) {
                    // 如果小于0说明列表为空
                    danmuList.add(danmuItem)
                } else {
                    // 如果大于或等于0 说明返回的索引是合适的插入位置
                    danmuList.add(a2, danmuItem)
                }
            }

            /**
             * 获取从 [from] 到 [to] 之间的弹幕数据
             * @param from 起始时间，毫秒
             * @param to 结束时间，毫秒
             */
            fun fetchDanmus(from: Int, to: Int, callback: (List<DanmuItem>) -> Unit) {
                // Returning here never calls the callback, so PositionListener also skips draining
                // danmuQueue while the buffer is inactive or paused.
                if (!active) {
                    //不主动获取弹幕
                    return
                }
                if (paused) {
                    return
                }

                val latestDanmu = arrayListOf<DanmuItem>()
                // Keeps items in the half-open window [from, to): with from = 2000 and to = 2250,
                // an item at 2000 is kept and one at 2250 is not. If from exceeds to, nothing
                // matches.
                danmuList.forEach {
                    //从队列中取出 当前position之前还未播放的弹幕
                    if (from > it.timeInMills || to <= it.timeInMills) {
                        return@forEach
                    }
                    latestDanmu.add(it)
                }
                callback(latestDanmu)
            }

            fun clear() {
                danmuList.clear()
            }
        }
    }

    private val playerListener = object : IPlayer.PlaybackStateListener {

        // The screen is kept on only while the state equals 4, and each branch below pairs a
        // buffer pause or resume with the matching overlay controller call.
        override fun onStateChanged(player: IPlayer, state: Int) {
            // 4：播放中
            keepScreenOn = state == 4
            when (state) {
                3 -> {
                    // Reloads the comment list from the player options and sizes the surface to
                    // the video's dimensions.
                    options?.danmuList?.let {
                        danmuBuffer.replaceDanmus(it)
                    }
                    surfaceView.setVideoSize(player.getVideoWidth(), player.getVideoHeight())
                }
                4 -> {
                    danmuBuffer.resume()
                    textureView.controller?.onPlaying()
                }
                5 -> {
                    danmuBuffer.pause()
                    textureView.controller?.onPaused()
                }
                7 -> {
                    textureView.controller?.reset()
                }
                // Removes this listener and the progress listener from the player, then resets and
                // detaches the overlay controller.
                8 -> {
                    iPlayer?.removeStateListener(this)
                    iPlayer?.removeProgressListener(positionListener)
                    textureView.controller?.let {
                        it.reset()
                        it.onDetached()
                    }
                }
            }
        }
    }

    /**
     * Marks the start of the next comment fetch window; 0 makes the next progress tick only record
     * the position.
     */
    private var lastDanmuPosition = 0
    private val danmuBuffer = DanmuBuffer()
    /**
     * -1 and an empty id mean nothing is bound; hasPlayerId checks only playerId.
     */
    private var pageId: Int = -1
    private var playerId: String = ""

    /**
     * Both getters look the player up again on every access, so they follow the ids most recently
     * set by bind.
     */
    private val iPlayer
        get() = PlayerServiceManager.getPlayerContext(pageId, playerId)

    private val options
        get() = iPlayer?.getOptions()

    /**
     * Holds comments sent through sendDanmu until the next progress tick shows them and inserts
     * them into the buffer.
     */
    private val danmuQueue = LinkedList<DanmuItem>()

    private val positionListener = PositionListener(this)
    private val frameCaptureListener = object : IPlayer.FrameCaptureListener {

        // Takes effect only while the overlay is visible: a successful capture pauses the overlay
        // and the buffer, and a failed one resumes both.
        override fun onFrame(player: IPlayer, success: Boolean, bitmap: Bitmap?) {
            if (textureView.visibility == VISIBLE) {
                if (success) {
                    textureView.controller?.onPaused()
                    danmuBuffer.pause()
                } else {
                    textureView.controller?.onPlaying()
                    danmuBuffer.resume()
                }
            }
        }
    }

    init {
        // Sets an opaque black background; the views added below stack surface, overlay and cover
        // from bottom to top.
        setBackgroundColor(-0x1000000)
        surfaceView.setOnSurfaceChange(this)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(coverView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        textureView.visibility = GONE
    }

    /**
     * Does nothing without a controller; otherwise it sets right-to-left motion and a text creator
     * that builds a bold 20dip TextView in the given color.
     */
    private fun showDanmuText(text: String, color: Int) {
        textureView.controller ?: return
        textureView.controller?.setMode(DanmuMode.RIGHT_LEFT)
        textureView.controller?.setTextCreator {
            TextView(context).apply {
                setTextColor(color)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                typeface = Typeface.DEFAULT_BOLD
                this.text = text
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Resets and destroys the player bound at detach time, so the view must not be detached while
     * its player is still needed.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        iPlayer?.let {
            it.reset()
            it.destroy()
        }
    }

    fun getPageId(): Int = pageId
    fun getPlayerId(): String = playerId
    fun hasPlayerId(): Boolean = playerId.isNotEmpty()

    fun printLog(log: String) {
        if (logView.visibility == GONE) {
            FinAppTrace.d("VideoPlayer", "printLog: $log")
            return
        }
        logLines.add(log)
        // Trims from the head so that at most the ten newest lines are shown.
        while (logLines.size > 10) {
            logLines.removeAt(0)
        }
        logView.text = logLines.joinToString("\n")
    }

    /**
     * The ids are assigned first because options and iPlayer below resolve through them; the cover
     * shows the given frame as a thumbnail before the player's settings apply.
     */
    fun bind(pageId: Int, playerId: String, frame: Bitmap?) {
        this.pageId = pageId
        this.playerId = playerId

        coverView.showThumbnailFor(this, frame)

        options?.let {
            it.danmuList?.let { dl ->
                danmuBuffer.replaceDanmus(dl)
            }
            surfaceView.setObjectFitMode(it.fitMode)
            coverView.setObjectFitMode(it.fitMode)
        }

        // Attaches all three listeners; unbind removes the same three.
        iPlayer?.setStateListener(playerListener)
        iPlayer?.setProgressListener(positionListener)
        iPlayer?.setFrameListener(frameCaptureListener)
        printLog("bind ${iPlayer?.getName()}($pageId - $playerId) tag=$tag")
    }

    fun unbind(): Bitmap? {
        // Captures the frame before the listeners are removed and the overlay is cleared, then
        // returns it; the result may be null.
        val frame = getSurfaceView().captureFrame()
        iPlayer?.removeStateListener(playerListener)
        iPlayer?.removeProgressListener(positionListener)
        iPlayer?.removeFrameListener(frameCaptureListener)
        coverView.release()
        textureView.controller?.reset()
        danmuBuffer.clear()
        printLog("unbind pageId($pageId)-playerId($playerId)")
        return frame
    }

    fun getCoverView(): VideoController = coverView

    fun getSurfaceView() = surfaceView

    fun saveScreenshot(callback: (bitmap: Bitmap, file: File, uri: Uri, width: Int, height: Int, isTemp: Boolean) -> Unit) {
        // Returns without calling the callback when no frame can be captured.
        val frame = surfaceView.captureFrame() ?: return

        // Saves into the mini-app temp directory when storage permission is denied and reports
        // isTemp = true. The cast requires the context to be a FinAppHomeActivity.
        val fallbackWriteToCache = fun() {
            val cachePic = File((context as FinAppHomeActivity).mAppConfig.getMiniAppTempPathWithUserId(context), "${System.currentTimeMillis()}.jpg")
            AsyncTaskFactory.runAsync {
                cachePic.parentFile.ensureDirectory()
                FileOutputStream(cachePic).use { frame.compress(Bitmap.CompressFormat.JPEG, 75, it) }
                cachePic
            }.onSuccess {
                val uri = FinAppletFileProvider.getFileUri(context, it)
                callback(frame, cachePic, uri, frame.width, frame.height, true)
            }.start()
        }

        // Used on API 29 and above: inserts a MediaStore row under Pictures/<pictureDir> and
        // writes the JPEG through the returned content URI.
        val saveToMediaStore = fun(pictureDir: String, displayName: String): Uri {
            //准备保存
            val currentTimeSeconds = System.currentTimeMillis() / 1000
            val values = ContentValues()
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg") //告诉系统的图库，这是什么类型的文件
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + pictureDir)
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, currentTimeSeconds)
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, currentTimeSeconds)

            val resolver = context.contentResolver

            val url = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            val output: OutputStream? = resolver.openOutputStream(url!!)
            output.use { frame.compress(Bitmap.CompressFormat.JPEG, 75, it) }
            return url
        }

        // Used below API 29: writes the JPEG straight to a public file and returns a FileProvider
        // URI on N and above, where file URIs are not used, or a plain file URI otherwise.
        val saveToMediaFile = fun(file: File): Uri {
            //准备保存
            file.parentFile?.let { it.ensureDirectory() }
            val os = FileOutputStream(file)
            frame.compress(Bitmap.CompressFormat.JPEG, 75, os)

            os.close()
            val uri: Uri

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FinAppletFileProvider.getFileUri(context, file)
            } else {
                uri = Uri.fromFile(file)
            }

            return uri
        }

        val saveActual = fun() {
            AsyncTaskFactory.runAsync {
                //存在图库
                val labelRes = context.applicationInfo.labelRes
                // If resolving the label resource throws, the name falls back to the package
                // manager's application label.
                val appName = try {
                    context.getString(labelRes)
                } catch (e: Throwable) {
                    val pm = context.packageManager
                    pm.getApplicationLabel(pm.getApplicationInfo(context.packageName, 0)).toString() ?: "ScreenShots"
                }
                val cachePic = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName)
                val displayName = "${System.currentTimeMillis()}.jpg"
                val cachePicFile = File(cachePic, displayName)
                // 29 is Android Q; below it the file path in cachePicFile is what is actually
                // written.
                val uri = if (Build.VERSION.SDK_INT >= 29) {
                    saveToMediaStore(appName, displayName)
                } else {
                    saveToMediaFile(cachePicFile)
                }

                // Both scan paths make the new image visible to gallery apps; the direct scan runs
                // only for the file written below API 29.
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                if (Build.VERSION.SDK_INT < 29) {
                    MediaScannerConnection.scanFile(context, arrayOf(cachePicFile.absolutePath), arrayOf("image/jpeg")) { path, uri ->

                    }
                }
                cachePicFile to uri
            }.onSuccess {
                callback(frame, it.first, it.second, frame.width, frame.height, false)
            }.onError {
            }.start()
        }

        // Saves only if the writePhotosAlbum scope is defined and granted. Granted storage
        // permissions lead to the gallery save and denied ones to the temp file; a missing scope
        // or a refused scope does nothing.
        AppletScopeBean.getBean(context, "scope.writePhotosAlbum")?.let { bean ->
            AppletScopeManager(context, context.justAs<FinAppHomeActivity>().mFinAppInfo.appId)
                    .requestScope(bean, object : AppletScopeRequestCallback {
                        override fun allow(allow: Boolean) {
                            if (!allow) {
                                return
                            }

                            val permissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")

                            context.justAs<Activity>().checkPermissions(permissions, onGranted = {
                                saveActual()
                            }, onDenied = {
                                fallbackWriteToCache()
                            })
                        }
                    })
        }


    }

    fun setSurfaceCallback(callback: (Surface) -> Unit) {
        surfaceView.whenSurfaceReady(callback)
    }

    /**
     * 发送弹幕
     */
    fun sendDanmu(text: String, color: String) {
        FinAppTrace.d("VideoPlayer", "sendDanmu text=$text color=$color emiter.isActive=${danmuBuffer.isActive()}")
        // Stamps the comment with the current player position divided by 1000 and queues it; it is
        // shown only on a later progress tick.
        val dm = DanmuItem(iPlayer?.getCurrentPosition().orZero() / 1000, text, color)
        danmuQueue.add(dm)
    }


    /**
     * 弹幕是否可用
     * @param enable true 可用  false 不可用
     *
     */
    fun setDanmuEnable(enable: Boolean) {
        // The controller is reset before the visibility changes, so re-enabling starts from an
        // empty overlay.
        danmuBuffer.setActive(enable)
        textureView.controller?.reset()
        textureView.visibility = if (enable) VISIBLE else GONE
        if (enable) {
            textureView.controller?.start()
        }
    }

    /**
     * 弹幕是否显示
     */
    fun isDanmuVisible(): Boolean {
        return textureView.visibility == VISIBLE
    }

    /**
     * 页面暂停时，若正在播放则暂停，并标记恢复时自动播放
     */
    fun onPagePause() {

        // Pauses only when the player reports state 4 and autoPauseIfNavigate is not false, then
        // records that onPageResume should restart playback.
        if (options?.autoPauseIfNavigate.isNotFalse() && iPlayer?.getState() == 4) {
            FinAppTrace.d("VideoPlayer", "onPagePause")
            iPlayer?.pause()
            //这里判断的是是否自动恢复播放
            //而不是是否自动暂停播放
            iPlayer?.setOption("autoPlayIfResume", true)
        }
    }

    fun onPageResume() {
        if (!hasPlayerId()) {
            return
        }

        // Restarts only if onPagePause set the flag and the player is prepared, then clears the
        // flag so later resumes do not restart.
        if (iPlayer?.getOption("autoPlayIfResume") == true && iPlayer?.isPrepared() == true) {
            iPlayer?.start()
            iPlayer?.setOption("autoPlayIfResume", false)
        }
    }

    override fun onSurfaceAvailable(surface: Surface) {
        iPlayer?.attachSurface(surface)
    }

    override fun onSurfaceDestroyed() {
        iPlayer?.attachSurface(null)
    }

    /**
     * Reads and writes the owning view's private fields, so one instance serves exactly one
     * VideoPlayerView.
     */
    class PositionListener(private val videoPlayer: VideoPlayerView) : IPlayer.ProgressListener {

        override fun onPositionChanged(player: IPlayer, position: Int, duration: Int) {
            //播放进度推进时，从弹幕buffer中取出区间内的弹幕显示
            if (videoPlayer.lastDanmuPosition == 0) {
                FinAppTrace.d("VideoPlayer", "onPositionChanged lastDanmuPosition=0 position=$position")
                videoPlayer.lastDanmuPosition = position
                return
            }
            // With lastDanmuPosition = 2000 and position = 2250, buffered comments timed in [2000,
            // 2250) are shown, then every queued sent comment is shown and inserted in sorted
            // order.
            videoPlayer.danmuBuffer.fetchDanmus(videoPlayer.lastDanmuPosition, position) { dms ->
                dms.forEach {
                    videoPlayer.showDanmuText(it.text, it.getColorValue())
                }
                FinAppTrace.d("VideoPlayer", "onPositionChanged myDanmuList.size=${videoPlayer.danmuQueue.size}")
                if (videoPlayer.danmuQueue.isNotEmpty()) {
                    while (!videoPlayer.danmuQueue.isEmpty()) {
                        val dmItem = videoPlayer.danmuQueue.removeAt(0)
                        videoPlayer.showDanmuText(dmItem.text, dmItem.getColorValue())
                        videoPlayer.danmuBuffer.insertDanmu(dmItem)
                    }
                }
            }
            // Advances the window even when the buffer returned early, so comments in a window
            // skipped while inactive or paused are never shown later.
            videoPlayer.lastDanmuPosition = position
        }
    }
}
