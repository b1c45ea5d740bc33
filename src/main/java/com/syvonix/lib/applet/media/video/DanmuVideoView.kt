/*
 * Shows a player's video with scrolling comment text (danmu) laid over it and a controller on top,
 * and saves frames of the video as screenshots. The view attaches to a player through bind, which
 * stores pageId and playerId and registers three listeners; the player is looked up again through
 * PlayerServiceManager on every access, so calls made before bind, or after the player is gone, do
 * nothing. Player state changes pause, resume and clear the overlay, and each position update asks
 * DanmuEmitter for the items timed inside the interval just played. Items added with addDanmu wait
 * in a queue until the next such update.
 */
package com.syvonix.lib.applet.media.video

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.ensureDirectory
import com.syvonix.lib.applet.ui.isNotFalse
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.gesture.SwipeDirection
import com.syvonix.lib.applet.media.video.gesture.listener.OverlayTextFactory
import com.syvonix.lib.applet.media.video.gesture.view.DanmuSurfaceView
import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.DanmuItem
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import com.syvonix.lib.applet.utils.TaskRunner

import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList

@SuppressLint("ViewConstructor")
class DanmuVideoView(context: Context) : FrameLayout(context),
    VideoView.SurfaceChangeCallback {

    companion object {
        private const val TAG = "VideoPlayer"
    }

    val videoView = VideoView(context)

    private val danmuView = DanmuSurfaceView(context)
    val controller = VideoController(context)
    private val logView = TextView(context).apply {
        maxLines = 10
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        setBackgroundColor(0x40000000)
        setTextColor(Color.WHITE)
        visibility = View.GONE
    }
    private val logLines = LinkedList<String>()
    private val danmuEmitter = DanmuEmitter()

    /**
     * Drives the screen-on flag and the danmu overlay from player state codes; keepScreenOn is
     * true only in state 4.
     */
    private val playerStateListener = object : Player.OnStateChangeListener {
        override fun onStateChanged(player: Player, videoState: Int) {
            // state 4: playing
            keepScreenOn = videoState == 4
            when (videoState) {
                // prepared
                3 -> {
                    // The list is loaded again here so items in the player options are used even
                    // if they were not present when bind ran; the view is then sized to the
                    // player's video dimensions.
                    options?.danmuList?.let { danmuEmitter.loadDanmu(it) }
                    videoView.setVideoSize(player.width, player.height)
                }
                // playing
                4 -> {
                    danmuEmitter.resume()
                    danmuView.controller?.resume()
                }
                // paused
                5 -> {
                    danmuEmitter.pause()
                    danmuView.controller?.pause()
                }
                // seek completed
                7 -> {
                    // Removes items already on screen so text from before the seek does not keep
                    // scrolling over the new position.
                    danmuView.controller?.clear()
                }
                // destroyed
                8 -> {
                    iPlayer?.removeListener(this)
                    iPlayer?.removeListener(progressListener)
                    danmuView.controller?.let {
                        it.clear()
                        it.release()
                    }
                }
            }
        }

    }

    /**
     * Filled by addDanmu and emptied by ProgressListener, which shows each item and also stores it
     * in the emitter.
     */
    private val pendingDanmu = LinkedList<DanmuItem>()

    private val progressListener = ProgressListener()

    /**
     * Turns position updates into the interval [lastPosition, position) and passes it to
     * DanmuEmitter.dispatchDanmu.
     */
    private inner class ProgressListener : Player.OnPositionChangeListener {
        private var lastPosition = 0
        override fun onPositionChanged(player: Player, position: Int, duration: Int) {
            // The first update with lastPosition at 0 only records the position, so nothing is
            // dispatched for that tick.
            if (lastPosition == 0) {
                lastPosition = position
                return
            }
            // Example: a move from 1000 to 1250 shows items timed 1000 through 1249; an item timed
            // 1250 waits for the next update. The callback, and with it the drain of pendingDanmu,
            // runs only when the emitter has items, is enabled and is not paused.
            danmuEmitter.dispatchDanmu(lastPosition, position) { danmuList ->
                for (danmu in danmuList) {
                    addOverlayText(danmu.text, danmu.colorValue)
                }
                while (pendingDanmu.isNotEmpty()) {
                    val item = pendingDanmu.removeAt(0)
                    addOverlayText(item.text, item.colorValue)
                    danmuEmitter.insertDanmu(item)
                }
            }
            lastPosition = position
        }

    }


    /**
     * Acts only while the overlay is visible, so hidden danmu are not restarted by returning to
     * the foreground.
     */
    private val backgroundPlaybackListener = object : Player.OnBackgroundPlaybackChangeListener {
        override fun onBackgroundPlaybackChanged(player: Player, isBackgroundPlayback: Boolean) {
            if (danmuView.isVisible) {
                if (isBackgroundPlayback) {
                    danmuView.controller?.pause()
                    danmuEmitter.pause()
                } else {
                    danmuView.controller?.resume()
                    danmuEmitter.resume()
                }
            }
        }
    }

    /**
     * Does nothing if the overlay has no controller yet. Each item gets its own bold 20dp TextView
     * built by the factory, moving right to left.
     */
    private fun addOverlayText(text: String, color: Int) {
        val controller = danmuView.controller ?: return

        controller.setDirection(SwipeDirection.RIGHT_LEFT)
        controller.addItem(object : OverlayTextFactory {
            override fun createView(): TextView {
                return TextView(context).apply {
                    setTextColor(color)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                    typeface = Typeface.DEFAULT_BOLD
                    this.text = text
                }
            }
        })
    }

    private var pageId = -1
    private var playerId = ""

    fun getPageId() = pageId

    fun getPlayerId(): String = playerId

    fun hasPlayerId() = playerId.isNotEmpty()


    /**
     * Looked up on each read, not cached, so it reflects whatever player PlayerServiceManager
     * holds for the current ids.
     */
    private val iPlayer
        get() = PlayerServiceManager.findPlayer(pageId, playerId)

    private val options
        get() = iPlayer?.options

    /**
     * Children are added in order video, danmu, controller, so in the FrameLayout the controller
     * is drawn on top. The overlay starts hidden until setDanmuEnable(true).
     */
    init {
        setBackgroundColor(Color.BLACK)
        videoView.setOnSurfaceChange(this)
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(danmuView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        danmuView.isVisible = false
    }

    /**
     * Does nothing while logView is gone. Otherwise keeps only the newest 10 lines, which matches
     * its maxLines.
     */
    fun appendLog(log: String) {
        if (logView.isGone) return
        logLines.add(log)
        while (logLines.size > 10) {
            logLines.removeAt(0)
        }
        logView.text = logLines.joinToString(separator = "\n")
    }

    /**
     * The ids must be set first because iPlayer and options read them. Fit mode goes to both the
     * video view and the controller so they agree.
     */
    fun bind(pageId: Int, playerId: String) {
        this.pageId = pageId
        this.playerId = playerId
        controller.bindPlayer(this)
        options?.let {
            it.danmuList?.let { danmuList ->
                danmuEmitter.loadDanmu(danmuList)
            }
            videoView.setObjectFitMode(it.getFitMode())
            controller.setObjectFitMode(it.getFitMode())
        }

        iPlayer?.addListener(this.playerStateListener)
        iPlayer?.addListener(progressListener)
        iPlayer?.addListener(this.backgroundPlaybackListener)
        appendLog("bind pageId($pageId)-playerId($playerId) tag=$tag")
    }

    /**
     * Listeners are removed first so no further callback can refill the emitter or overlay after
     * they are cleared.
     */
    fun unbind() {
        iPlayer?.removeListener(playerStateListener)
        iPlayer?.removeListener(progressListener)
        iPlayer?.removeListener(backgroundPlaybackListener)
        controller.detachPlayer()
        danmuView.controller?.clear()
        danmuEmitter.clearDanmu()
        appendLog("unbind pageId($pageId)-playerId($playerId)")
    }

    /**
     * Leaving the window stops and releases the bound player, not just this view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        iPlayer?.let {
            it.stop()
            it.release()
        }
    }

    /**
     * Does nothing, and never calls back, when no frame can be captured. The callback's last flag
     * is true when the image went to the mini app temp directory because storage permission was
     * denied, and false when it went to public Pictures.
     */
    fun saveScreenshot(callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) {
        val frame = videoView.captureFrame()
        if (frame != null) {
            // Fallback when storage permission is refused: save into the mini app's temp directory
            fun saveToCache() {
                // Requires the view's context to be a FinAppHomeActivity; any other context makes
                // this cast throw.
                val activity = context as FinAppHomeActivity
                val dir = activity.mAppConfig.getMiniAppTempPath(context)
                val image = File(dir, "${System.currentTimeMillis()}.jpg")
                TaskRunner.create {
                    image.parentFile.ensureDirectory()
                    FileOutputStream(image).use { frame.compress(Bitmap.CompressFormat.JPEG, 75, it) }
                    image
                }.onSuccess {
                    val uri =
                        FinAppletFileProvider.getFileUri(context, it)
                    callback(frame, image, uri, frame.width, frame.height, true)
                }.start()
            }

            // Used on Android Q and later: the row is inserted with IS_PENDING 1, the JPEG is
            // written through the returned URI, then IS_PENDING is set to 0. The entry goes under
            // Pictures/appName.
            fun insertMediaStore(appName: String, imageFileName: String): Uri {
                val imageTime = System.currentTimeMillis() / 1000
                val imageValues = ContentValues()
                imageValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName)
                imageValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                imageValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + appName
                )
                imageValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
                imageValues.put(MediaStore.MediaColumns.DATE_ADDED, imageTime)
                imageValues.put(MediaStore.MediaColumns.DATE_MODIFIED, imageTime)
                val resolver = context.contentResolver
                val imageUri = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageValues
                )!!
                val os = resolver.openOutputStream(imageUri)
                frame.compress(Bitmap.CompressFormat.JPEG, 75, os)
                os?.close()
                // Publish the entry so it becomes visible to other apps
                imageValues.clear()
                imageValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(imageUri, imageValues, null, null)
                return imageUri
            }

            // Used before Q: writes straight to the public file, then returns a FileProvider URI
            // on N and later, or a plain file URI on older versions.
            fun saveToFile(imageFile: File): Uri {
                imageFile.parentFile?.ensureDirectory()
                val os = FileOutputStream(imageFile)
                frame.compress(Bitmap.CompressFormat.JPEG, 75, os)
                os.close()
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FinAppletFileProvider.getFileUri(
                        context,
                        imageFile
                    )
                } else {
                    Uri.fromFile(imageFile)
                }
            }

            fun saveScreenshot(): Pair<File, Uri> {
                // getString throws when labelRes is 0, for example when the label is a plain
                // string; the catch then asks PackageManager for the label.
                val labelRes = context.applicationInfo.labelRes
                val appName =
                    try {
                        context.getString(labelRes)
                    } catch (e: Throwable) {
                        val pm: PackageManager = context.packageManager
                        val appInfo = pm.getApplicationInfo(context.packageName, 0)
                        pm.getApplicationLabel(appInfo).toString() ?: "ScreenShots"
                    }
                val dir =
                    File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        appName
                    )
                val imageFile = File(dir, "${System.currentTimeMillis()}.jpg")
                // On Q and later the image bytes go only through the MediaStore URI, so imageFile
                // names a path that is not written here.
                val imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    insertMediaStore(appName, imageFile.name)
                } else {
                    saveToFile(imageFile)
                }
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri))
                // Before Q the file is also handed to MediaScannerConnection so it is indexed by
                // path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    MediaScannerConnection.scanFile(
                        context, arrayOf(imageFile.absolutePath), arrayOf("image/jpeg")
                    ) { _, _ -> }
                }
                return Pair(imageFile, imageUri)
            }

            (context as Activity).checkPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                {
                    // Saving runs on a background task; the error handler is empty, so a failed
                    // save never reaches the callback.
                    TaskRunner.create {
                        saveScreenshot()
                    }.onSuccess {
                        callback(frame, it.first, it.second, frame.width, frame.height, false)
                    }.onError { }.start()
                },
                onDenied = {
                    saveToCache()
                }
            )
        }
    }

    /**
     * The player renders into whatever surface the video view reports; it is set to null when the
     * surface is destroyed so the player does not keep using it.
     */
    override fun onSurfaceAvailable(surface: Surface) {
        iPlayer?.setSurface(surface)
    }

    override fun onSurfaceDestroyed() {
        iPlayer?.setSurface(null)
    }

    fun addSurfaceCallback(callback: (Surface) -> Unit) {
        videoView.whenSurfaceReady(callback)
    }

    /**
     * The item is not shown at once: it is queued and appears, and is inserted into the emitter,
     * on the next position update that dispatches.
     */
    fun addDanmu(text: String, color: String) {
        pendingDanmu.add(DanmuItem(iPlayer?.getDuration().orZero() / 1000, text, color))
    }

    /**
     * Clears items on screen before toggling, and starts the overlay only when enabling; the
     * emitter's flag gates dispatch in either case.
     */
    fun setDanmuEnable(enable: Boolean) {
        danmuEmitter.enabled = enable
        danmuView.controller?.clear()
        danmuView.isVisible = enable
        if (enable) {
            danmuView.controller?.start()
        }
    }

    fun isDanmuVisible(): Boolean {
        return danmuView.isVisible
    }

    /**
     * Pauses only a playing player (state 4) whose autoPauseIfNavigate option passes isNotFalse,
     * and sets autoPlayIfResume so onPageResume can restart it.
     */
    fun onPagePause() {
        if (options?.autoPauseIfNavigate.isNotFalse()
            && iPlayer?.getPlaybackState() == 4
        ) {
            FinAppTrace.d("VideoPlayer", "onPagePause")
            iPlayer?.pause()
            iPlayer?.putFlag("autoPlayIfResume", true)
        }
    }

    /**
     * Restarts only when the pause came from onPagePause and the player is fullscreen; the flag is
     * cleared so a later resume does not play again.
     */
    fun onPageResume() {
        if (!hasPlayerId()) return

        if (
            iPlayer?.getFlag("autoPlayIfResume") == true &&
            iPlayer?.isFullscreen() == true
        ) {
            iPlayer?.play()
            iPlayer?.putFlag("autoPlayIfResume", false)
        }
    }

    /**
     * Holds the timed items for one player and selects those falling in a played interval. enabled
     * starts false, so nothing is dispatched until setDanmuEnable(true).
     */
    private class DanmuEmitter {
        private val danmuList = ArrayList<DanmuItem>()
        var enabled = false
        private var paused = false

        /**
         * Replaces the list as given, without sorting; insertDanmu's search assumes ascending
         * timeInMills.
         */
        fun loadDanmu(list: List<DanmuItem>) {
            FinAppTrace.d(TAG, "DanmuEmitter list.size=" + list.size)
            danmuList.clear()
            danmuList.addAll(list)
        }

        fun hasDanmu() = danmuList.isNotEmpty()

        fun clearDanmu() {
            danmuList.clear()
        }

        fun pause() {
            paused = true
        }

        fun resume() {
            paused = false
        }

        /**
         * Inserts one item so the list stays in ascending timeInMills order; items with equal time
         * go after the existing ones.
         */
        fun insertDanmu(danmuItem: DanmuItem) {
            // Binary search for the insert position that keeps the list ordered by time
            fun search(dmItem: DanmuItem, start: Int, end: Int): Int {
                // An empty list returns -1, which the caller turns into a plain append.
                if (danmuList.isEmpty()) return -1
                if (danmuList.size == 1) return if (dmItem.timeInMills >= danmuList[0].timeInMills) {
                    1
                } else {
                    0
                }
                // With two candidates left: before start, after end, or between them. Example:
                // times [100, 200], inserting 200 gives end + 1 = 2.
                if (end - start == 1) return if (dmItem.timeInMills < danmuList[start].timeInMills) start else if (dmItem.timeInMills >= danmuList[end].timeInMills) end + 1 else end
                val mid = (start + end) / 2
                val floatElem = danmuList[mid]
                val nextElem = danmuList[mid + 1]
                // Example: times [100, 200, 300] and 250: mid 1 holds 200 and the next item 300,
                // so the answer is 2 and the list becomes [100, 200, 250, 300].
                return if (floatElem.timeInMills <= dmItem.timeInMills
                    && nextElem.timeInMills > dmItem.timeInMills
                ) {
                    mid + 1
                } else if (danmuItem.timeInMills >= floatElem.timeInMills) {
                    search(dmItem, mid, end)
                } else {
                    search(dmItem, start, mid)
                }
            }

            val index = search(danmuItem, 0, danmuList.size - 1)
            if (index < 0) {
                danmuList.add(danmuItem)
            } else {
                danmuList.add(index, danmuItem)
            }
        }

        fun dispatchDanmu(
            videoPosFrom: Int,
            videoPosTo: Int,
            callback: (List<DanmuItem>) -> Unit
        ) {
            // Returns without calling back when the list is empty, dispatch is disabled or paused;
            // otherwise it always calls back, even with an empty selection.
            if (danmuList.isEmpty() || !enabled || paused) return
            ArrayList<DanmuItem>().let { danmu ->
                danmuList.forEach dispatchDanmu@{
                    // The window is half-open: an item is kept when videoPosFrom <= timeInMills <
                    // videoPosTo, so consecutive intervals never emit one item twice.
                    if (videoPosFrom > it.timeInMills || videoPosTo <= it.timeInMills) return@dispatchDanmu
                    danmu.add(it)
                }
                callback(danmu)
            }
        }
    }
}
