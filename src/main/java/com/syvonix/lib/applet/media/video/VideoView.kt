/*
 * Hosts a TextureView centred on a black FrameLayout and resizes it so the video is laid out by
 * fit mode. VideoSurfaceListener fills in surface and pendingCallback. whenSurfaceReady either
 * runs a callback at once or parks it there. applyFitMode runs on video size, view size,
 * visibility and fit-mode changes, and does nothing until both the video size and the view size
 * are positive.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppTrace

import kotlin.math.max
import kotlin.math.min

/**
 * [VideoView] 使用 [TextureView] 作为 [Surface] 载体
 * 根据 objectFitMode 调整 [TextureView] 显示的视频内容的大小和位置，实现 objectFitMode 的裁剪模式
 */
class VideoView(context: Context) : FrameLayout(context) {

    private val textureView = TextureView(context)
    internal var surface: Surface? = null
    /**
     * Only one callback can wait; a second whenSurfaceReady call before the surface exists
     * replaces the first.
     */
    internal var pendingCallback: ((Surface) -> Unit)? = null
    private var videoWidth = 0
    private var videoHeight = 0
    // 当前的对齐模式
    private var fitMode: String = "contain"
    internal var surfaceCallback: SurfaceChangeCallback? = null

    init {
        setBackgroundColor(Color.BLACK)
        textureView.surfaceTextureListener = VideoSurfaceListener(this)
        addView(
            textureView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            })
    }

    internal fun applyFitMode() {
        FinAppTrace.d("VideoView", "handleFitMode(fitMode=$fitMode)")
        if (videoWidth <= 0 || videoHeight <= 0) {
            FinAppTrace.d("VideoView", "handleFitMode fail setVideoSize not called")
            return
        }

        if (width <= 0 || height <= 0) {
            FinAppTrace.d("VideoView", "handleFitMode fail not measure")
            return
        }

        FinAppTrace.d(
            "VideoView",
            "handleFitMode fitMode=$fitMode videoSize=($videoWidth, $videoHeight)"
        )
        val (dstWidth, dstHeight) = when (fitMode) {
            "contain" -> {
                // The smaller ratio keeps the whole video inside the view. A 1080x720 view with a
                // 1920x1080 video gives min(0.5625, 0.667) = 0.5625, so 1080x607 with black bars
                // above and below.
                val scale = min(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
                (videoWidth * scale).toInt() to (videoHeight * scale).toInt()
            }
            "cover" -> {
                // The larger ratio fills the view and overflows it. The same sizes give 0.667, so
                // 1280x720, and the centred gravity crops the sides.
                val scale = max(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
                (videoWidth * scale).toInt() to (videoHeight * scale).toInt()
            }
            "fill" -> {
                width to height
            }
            else -> {
                // Any other mode string shows the video at its own pixel size.
                videoWidth to videoHeight
            }
        }
        FinAppTrace.d(
            "VideoView",
            "handleFitMode ($dstWidth, $dstHeight)"
        )
        // Assigning layoutParams back makes the TextureView lay out again at the new size.
        val params = textureView.layoutParams as LayoutParams
        params.width = dstWidth
        params.height = dstHeight
        textureView.layoutParams = params
    }

    fun setVideoSize(w: Int, h: Int) {
        videoWidth = w
        videoHeight = h
        applyFitMode()
    }

    fun whenSurfaceReady(callback: (Surface) -> Unit) {
        if (surface == null) {
            pendingCallback = callback
        } else {
            callback(surface!!)
        }
    }

    /**
     * Returns null while there is no surface; otherwise returns whatever the TextureView's bitmap
     * getter gives.
     */
    fun captureFrame(): Bitmap? {
        if (surface == null) return null
        return textureView.bitmap
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        FinAppTrace.d("VideoView", "onSizeChanged w=$w h=$h")
        applyFitMode()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Only this view's own change to VISIBLE re-applies the fit, not a change on an ancestor.
        if (this == changedView && visibility == View.VISIBLE) {
            FinAppTrace.d("VideoView", "onVisibilityChanged")
            applyFitMode()
        }
    }

    /**
     * 设置 fitMode 并调整显示内容
     */
    fun setObjectFitMode(fitMode: String) {
        FinAppTrace.d("VideoView", "setFitMode($fitMode) this.fitMode=${this.fitMode}")
        // An empty or unchanged mode is ignored, so no relayout happens.
        if (fitMode.isEmpty()) return
        if (fitMode == this.fitMode) return
        this.fitMode = fitMode
        applyFitMode()
    }

    fun setOnSurfaceChange(callback: SurfaceChangeCallback) {
        this.surfaceCallback = callback
    }

    interface SurfaceChangeCallback {
        fun onSurfaceAvailable(surface: Surface)
        fun onSurfaceDestroyed()
    }
}
