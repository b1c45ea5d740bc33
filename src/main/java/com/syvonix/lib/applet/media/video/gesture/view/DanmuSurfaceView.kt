/*
 * Ties a DanmakuController to the life of this view's surface. On creation, a controller is built
 * and started that moves items right to left, 2 dp per frame, with 10 dp gaps, sized from the
 * view's current size. Later size changes go to setSize, which drops the lane state. When the
 * surface is destroyed, the controller is released and set to null, so callers should read
 * controller each time instead of keeping it. Queued items are dropped by release.
 */
package com.syvonix.lib.applet.media.video.gesture.view

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.media.video.danmaku.VideoUtils
import com.syvonix.lib.applet.media.video.danmaku.controller.DanmakuController
import com.syvonix.lib.applet.media.video.gesture.render.SurfaceCanvas
import com.syvonix.lib.applet.media.video.gesture.SwipeDirection

/**
 * A transparent surface above the video that the danmu items move across. The controller exists
 * while the surface does, and is null before it is created and after it is destroyed.
 */
class DanmuSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    var controller: DanmakuController? = null
        private set

    init {
        // Puts this surface above the video surface in the same window, so the items show over the
        // picture.
        setZOrderMediaOverlay(true)
        // A translucent format lets the video show through wherever no item is drawn.
        holder.setFormat(PixelFormat.TRANSLUCENT)
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The width and height can still be 0 here. The controller then lets no item in until
        // surfaceChanged supplies the real size.
        controller = DanmakuController.Builder()
            .setSurfaceSource(SurfaceCanvas(holder.surface))
            .setDirection(SwipeDirection.RIGHT_LEFT)
            .setSpan(VideoUtils.dpToPx(context, 2f))
            .setHorizontalSpace(VideoUtils.dpToPx(context, 10f))
            .setVerticalSpace(VideoUtils.dpToPx(context, 10f))
            .setWidth(width)
            .setHeight(height)
            .build()
            .also { it.start() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        controller?.setSize(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // release waits up to 500 ms for the render thread to stop before the surface goes away.
        controller?.release()
        controller = null
    }
}
