/*
 * Shows a player's video in a small black floating view. A TextureView supplies the Surface the
 * player draws to, a ProgressBar follows the player's progress, and the close button calls
 * innerStop on the player and then the owner's callback. Touches drag the whole view by changing
 * its translation once they pass the touch slop. Releasing after a drag animates the view to the
 * nearer side edge, a margin inside the parent. The player and the current Surface are shared by
 * the surface listener, the listeners and release(); release() unhooks them, so later surface
 * events no longer reach a player.
 */
package com.syvonix.lib.applet.media.video

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.syvonix.lib.applet.utils.screen.dpToPixels
import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.uniplugins_mopsdk.R
import kotlin.math.abs

class PipPlayerView constructor(context: Context) : FrameLayout(context) {

    /**
     * These lazy lookups only work once init has inflated the layout, so none of them may be read
     * before that.
     */
    private val textureView: TextureView by lazy {
        findViewById<TextureView>(R.id.pip_player_texture_view)
    }
    private val closeBtn: ImageView by lazy {
        findViewById<ImageView>(R.id.pip_player_close_btn)
    }
    private val progressBar: ProgressBar by lazy {
        findViewById<ProgressBar>(R.id.pip_player_progress_bar)
    }

    /**
     * Built from the TextureView's current texture, and released and cleared when that texture is
     * destroyed.
     */
    private var surface: Surface? = null
    /**
     * When set, this callback receives each new Surface instead of the player getting it directly.
     */
    private var surfaceCallback: ((Surface) -> Unit)? = null

    private var player: PlayerContext? = null
    private var closeCallback: (() -> Unit)? = null
    private val stateListener: Player.OnProgressListener = PlayerStateNoop
    private val progressListener: Player.OnSizeChangedListener = ProgressListener()

    /**
     * The raw screen point of ACTION_DOWN, kept for the slop test.
     */
    private var downX = 0F
    private var downY = 0F
    /**
     * The previous event's raw point, so each drag step moves the view by the distance since then.
     */
    private var lastX = 0F
    private var lastY = 0F
    /**
     * Set once a gesture moves touchSlop or more from the down point, and cleared on release after
     * a drag.
     */
    private var dragging = false
    private val touchSlop: Int

    /**
     * Gap in pixels (16dp) kept between the snapped view and the parent's edges.
     */
    private val margin: Int

    init {
        // Inflated into this view with attachToRoot true, which the lazy findViewById fields rely
        // on.
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_pip_player, this, true)
        id = R.id.fin_applet_pip_player
        setBackgroundColor(Color.BLACK)

        textureView.surfaceTextureListener = PlayerSurfaceListener()
        closeBtn.setOnClickListener(ControlClickListener())

        val viewConfiguration = ViewConfiguration.get(context)
        touchSlop = viewConfiguration.scaledTouchSlop
        margin = 16.dpToPixels(context)
    }

    /**
     * Removes both listeners and the surface before dropping the player reference. With no player
     * it returns at once, so a second call does nothing.
     */
    fun release() {
        val player = this.player ?: return
        player.removeProgressListener(stateListener)
        player.removeSizeChangedListener(progressListener)
        player.setSurface(null)
        this.player = null
        surfaceCallback = null
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)

        // Raw screen coordinates are used because the view itself moves during a drag, which would
        // shift view-relative coordinates under the finger.
        val x = event.rawX
        val y = event.rawY

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                downX = lastX
                downY = lastY
                // Returning true claims the gesture, so the later MOVE and UP events reach this
                // view.
                super.onTouchEvent(event)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Nothing moves until the slop is passed. E.g. with touchSlop 8 and a down at
                // (100,100), a move to (105,103) is still a tap. A move to (110,100) starts
                // dragging but does not move the view, and a next move to (115,104) shifts it by
                // (5,4).
                if (!dragging) {
                    val absX = abs(x - downX)
                    val absY = abs(y - downY)
                    dragging = absX >= touchSlop || absY >= touchSlop
                } else {
                    val deltaX = x - lastX
                    val deltaY = y - lastY

                    Log.v("PipPlayer", "deltaX=$deltaX deltaY=$deltaY")

                    translationX = translationX + deltaX
                    translationY = translationY + deltaY
                }
                // Updated on every move, including slop checks, so the first drag step is measured
                // from the event that started dragging.
                lastX = x
                lastY = y
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A drag consumes the UP, so it never turns into a click.
                if (dragging) {
                    snapToEdge()
                    dragging = false
                    return true
                } else {
                    // Without a drag the state is reset and the event goes to the default
                    // handling, so a tap still works as a click.
                    downX = 0F
                    downY = 0F
                    lastX = 0F
                    lastY = 0F
                    dragging = false
                }
                return super.onTouchEvent(event)
            }
            else -> {
                return super.onTouchEvent(event)
            }
        }
    }

    /**
     * Picks a side by comparing the view's horizontal centre with the centre of its parent, so it
     * snaps to the nearest edge.
     */
    private fun snapToEdge() {
        // The cast needs this view to have a View parent when a drag ends.
        val parent = parent as View

        // Sizes include the current scale, so a scaled view snaps by its drawn size.
        val width = width * scaleX
        val height = height * scaleY

        // E.g. parent 1080 wide at left 0, view 400, margin 48. translationX 500 puts the centre
        // at 700, which is past 540, so x becomes 1080 - 400 - 48 = 632. translationX 100 puts the
        // centre at 300, so x becomes 48.
        val x = if (translationX + width / 2 >= parent.width / 2f) {
            parent.right - width - margin
        } else {
             margin.toFloat()
        }

        // Vertically the view stays put unless it is nearer than margin to the top or bottom; then
        // it is clamped back to margin inside.
        val y = when {
            translationY < margin -> margin.toFloat()
            translationY > parent.bottom - height - margin -> parent.bottom - height - margin
            else -> translationY
        }

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(this, "translationX", translationX, x),
            ObjectAnimator.ofFloat(this, "translationY", translationY, y)
        )

        animatorSet.duration = context.resources.getInteger(
            android.R.integer.config_shortAnimTime
        ).toLong()

        animatorSet.start()
    }

    fun getPageId(): Int {
        return player?.playerState ?: throw IllegalStateException("No remote player.")
    }

    fun getPlayerId(): String {
        return player?.source ?: throw IllegalStateException("No remote player.")
    }

    fun setOnInternalClose(callback: () -> Unit) {
        this.closeCallback = callback
    }

    /**
     * Stops the player first, then lets the owner react through the close callback.
     */
    private inner class ControlClickListener() : View.OnClickListener {

        override fun onClick(view: View?) {
            player?.innerStop()
            closeCallback?.invoke()
        }
    }

    private inner class PlayerSurfaceListener() : TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture, width: Int, height: Int
        ) {
            // A new Surface is created for each texture, since a Surface is bound to the
            // SurfaceTexture it was made from.
            val surface = Surface(surfaceTexture)
            this@PipPlayerView.surface = surface
            val surfaceCallback = this@PipPlayerView.surfaceCallback
            if (surfaceCallback != null) {
                surfaceCallback(surface)
            } else {
                // Without an external callback, the player is set to play when ready and draws
                // straight onto the new surface.
                player?.setPlayWhenReady(true)
                player?.setSurface(surface)
            }
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture, width: Int, height: Int
        ) {
            // Passes the new texture size to the player.
            player?.updatePreview(width, height)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // Returning true lets TextureView release the SurfaceTexture itself.
            player?.setSurface(null)
            // The Surface is released only after the player has been told to stop using it.
            this@PipPlayerView.surface?.release()
            this@PipPlayerView.surface = null
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }
    }

    private inner class ProgressListener: Player.OnSizeChangedListener {

        /**
         * max is set before progress because ProgressBar clamps progress to its current max. E.g.
         * with an old max of 100, progress 5000 of a 60000 duration would otherwise show as 100.
         */
        override fun onSizeChanged(player: Player, progress: Int, duration: Int) {
            progressBar.apply {
                max = duration
                setProgress(progress)
            }
        }
    }
}
