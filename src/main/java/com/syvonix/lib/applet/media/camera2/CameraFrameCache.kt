/*
 * Caches camera preview frames in a temporary file on a dedicated looper thread and hands each
 * stored frame out as a temp URL that carries its byte offset and length. start() opens the append
 * stream and launches the worker. enqueueFrame() posts raw frames to that worker, which clamps the
 * size, appends the bytes and queues a (url, width, height) triple. takeFrame() pulls a triple and
 * posts it to the page's cameraFrameListener on the UI thread. stop() sends a sentinel message so
 * the worker closes the stream and quits after the frames posted before it. The stream, handler
 * and queue are shared between the calling thread, the worker and the takeFrame threads.
 */
package com.syvonix.lib.applet.media.camera2

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainHandler as HandlerUtil
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

internal class CameraFrameCache(private val activity: FinAppHomeActivity, private val event: String) {

    private var running = false
    private var handler: Handler? = null
    private var tempFile: File? = null
    /**
     * Free bytes on the data partition, measured at start(); once the temp file reaches half of
     * this value, no more frames are written.
     */
    private var availableBytes = 0L

    /**
     * Volatile because stop() reads it on the caller's thread while the worker sets it to null
     * when it closes the stream.
     */
    @Volatile
    private var outputStream: FileOutputStream? = null

    /**
     * Filled by the worker and drained by takeFrame threads; it is blocking, so take() waits for a
     * frame.
     */
    private val frameQueue = LinkedBlockingDeque<Triple<String, Int, Int>>()

    fun isRunning() = running

    fun start() {
        // A second start() while running keeps the current file and worker.
        if (running) return
        tempFile = FinFileResourceUtil.getTempFinFile(activity, "cameraframe.tmp").also {
            // Deleting first and then opening in append mode makes each session's byte offsets
            // start at 0.
            if (it.exists()) {
                it.delete()
            }
            outputStream = FileOutputStream(it, true)
        }
        availableBytes = StatFs(Environment.getDataDirectory().absolutePath).availableBytes
        frameQueue.clear()
        // The worker sets handler on its own thread, and start() waits until its looper is ready.
        startWorker()
        running = true
    }

    fun stop() {
        // The arg1 = -1 message is queued behind any frames already posted, so those frames are
        // written before the stream is closed; when there is no worker, nothing is sent.
        handler?.run {
            obtainMessage().also { msg ->
                msg.arg1 = -1
                msg.obj = outputStream
                msg.sendToTarget()
            }
        }
        running = false
        // The file is removed a second later only if start() has not run again in the meantime.
        HandlerUtil.getHandler().postDelayed({
            if (!running) tempFile?.delete()
        }, 1000)
    }

    fun enqueueFrame(rawFrame: ByteArray, width: Int, height: Int, devicePosition: String, frameSize: String) {
        // Drops the frame silently when there is no worker handler, that is before start() or
        // after the stop message has been handled.
        handler?.run {
            obtainMessage().also { msg ->
                msg.obj = rawFrame
                msg.data = Bundle().apply {
                    putInt("width", width)
                    putInt("height", height)
                    putString("devicePosition", devicePosition)
                    putString("frameSize", frameSize)
                }
                msg.sendToTarget()
            }
        }
    }

    fun takeFrame(callback: ICallback?) {
        thread {
            var waitCount = 0
            // Runs ten rounds and sleeps 200 ms in each round where the queue is empty, so it
            // waits at most about two seconds before take(), which then blocks until the worker
            // queues a frame.
            while (waitCount < 10) {
                if (frameQueue.isEmpty()) {
                    Thread.sleep(200)
                }
                waitCount++
            }
            val frame = frameQueue.take()
            val json = JSONObject()
            json.put("url", frame.first)
            json.put("width", frame.second)
            json.put("height", frame.third)
            dispatchFrame(json)
            activity.runOnUiThread {
                callback?.onSuccess(apiOk("cameraFrameListenerRemove"))
            }
        }
    }

    private fun dispatchFrame(data: JSONObject) {
        activity.runOnUiThread {
            activity.subscribeHandler("cameraFrameListener", data.toString(), 0, null)
        }
    }

    private fun startWorker() {
        val ready = CountDownLatch(1)
        thread {
            Looper.prepare()
            // If no looper is available, the latch is still released so startWorker() does not
            // hang, and handler stays null.
            val looper = Looper.myLooper() ?: return@thread ready.countDown()
            handler = FrameHandler(looper)
            ready.countDown()
            Looper.loop()
        }
        // Blocks the caller until the worker has set handler or failed to.
        ready.await()
    }

    internal inner class FrameHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            if (msg.arg1 == -1) {
                (msg.obj as? FileOutputStream)?.apply {
                    // Clears the shared fields only if they still belong to this session, so a
                    // newer start() is not undone.
                    if (outputStream === this) outputStream = null
                    close()
                }
                if (handler === this) handler = null
                looper.quit()
                return
            }
            val rawFrame = msg.obj as? ByteArray
            // Frames that lack a position or a size are dropped.
            val devicePosition = msg.data.getString("devicePosition") ?: return
            val frameSize = msg.data.getString("frameSize") ?: return
            val width = msg.data.getInt("width")
            val height = msg.data.getInt("height")
            var outputWidth = width
            var outputHeight = height
            // Each size class caps height and width separately: 1920x1080 with "medium" becomes
            // 640x480, and 800x400 with "large" stays unchanged. Any other frameSize drops the
            // frame.
            when (frameSize) {
                "large" -> {
                    if (outputHeight > 720) {
                        outputHeight = 720
                    }
                    if (outputWidth > 960) {
                        outputWidth = 960
                    }
                }
                "medium" -> {
                    if (outputHeight > 480) {
                        outputHeight = 480
                    }
                    if (outputWidth > 640) {
                        outputWidth = 640
                    }
                }
                "small" -> {
                    if (outputHeight > 288) {
                        outputHeight = 288
                    }
                    if (outputWidth > 384) {
                        outputWidth = 384
                    }
                }
                else -> return
            }
            // Example: with 4 GB free at start, the cache refuses new frames once the file reaches
            // 2 GB and reports this through the listener.
            if ((tempFile?.length() ?: 0L) >= availableBytes / 2) {
                val json = JSONObject()
                json.put("errMsg", "$event:fail frame cache is up to limit")
                dispatchFrame(json)
            } else if (rawFrame != null) {
                outputStream?.run {
                    write(rawFrame)
                    flush()
                }
                tempFile?.run {
                    // After the append, the file length minus the frame size is the byte offset
                    // where this frame begins, so the URL can address it inside the shared file.
                    val skip = length() - rawFrame.size
                    val tempUrl = FinFileResourceUtil.createTempUrl(this,
                        "skip" to skip.toString(),
                        "length" to rawFrame.size.toString(),
                        "devicePosition" to devicePosition,
                        "originWidth" to width.toString(),
                        "originHeight" to height.toString(),
                        "width" to outputHeight.toString(),
                        "height" to outputWidth.toString(),
                        "event" to event
                    )
                    frameQueue.put(Triple(tempUrl, outputHeight, outputWidth))
                    // An offset of 0 means this is the session's first frame, and that triggers
                    // one automatic delivery to the listener.
                    if (skip == 0L) {
                        takeFrame(null)
                    }
                }
            }
        }
    }

}
