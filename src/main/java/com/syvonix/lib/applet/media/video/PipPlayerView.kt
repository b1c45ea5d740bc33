/*
 * Floating player view that the user drags around its parent, snapping to the nearer side edge on
 * release. The TextureView surface is handed once to surfaceCallback. release unhooks the
 * listeners from the attached PlayerContext and drops it together with that callback. pageId and
 * playerId throw while no player is attached.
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

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ext.screen.dp2pixels as dp2px
import com.syvonix.lib.applet.media.video.player.PlayerContext

import kotlin.math.absoluteValue

/**
 * 悬浮窗
 */
class PipPlayerView(context: Context) : FrameLayout(context) {

  companion object {
    private const val TAG = "PipPlayer"
  }

  private val textureView by lazy { findViewById<TextureView>(R.id.pip_player_texture_view) }

  private val closeBtn by lazy { findViewById<ImageView>(R.id.pip_player_close_btn) }

  internal val progressBar by lazy { findViewById<ProgressBar>(R.id.pip_player_progress_bar) }

  /**
   * Non-null only between texture availability and destruction.
   */
  internal var surface: Surface? = null

  /**
   * Invoked with the first available surface, then cleared; release also clears it.
   */
  internal var surfaceCallback: ((Surface) -> Unit)? = null

  internal var player: PlayerContext? = null

  internal var closeListener: (() -> Unit)? = null

  /**
   * 播放状态监听器（空实现）
   */
  private val stateListener = NoOpPlayerListener

  /**
   * 进度更新，同步到进度条
   */
  private val progressListener = PlayerProgressListener(this)

  /**
   * Raw screen coordinates of ACTION_DOWN, measured against touchSlop to decide when a drag
   * begins.
   */
  private var touchDownX: Float = 0.0f

  private var touchDownY: Float = 0.0f

  /**
   * Raw coordinates of the previous event; each dragging move adds the difference to the
   * translation.
   */
  private var lastTouchX: Float = 0.0f

  private var lastTouchY: Float = 0.0f

  /**
   * 是否处于拖动
   */
  private var dragging: Boolean = false

  /**
   * 滑动最小距离
   */
  private val touchSlop: Int

  /**
   * 贴边间隔
   */
  private val edgeMargin: Int

  init {
    LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_pip_player, this, true)
    id = R.id.fin_applet_pip_player
    setBackgroundColor(Color.BLACK)
    textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {

      override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        surfaceCallback?.invoke(surface!!)
        surfaceCallback = null
      }

      override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

      override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        surface = null
        return true
      }

      override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
    }
    closeBtn.setOnClickListener(CloseButtonClickListener(this))

    val configuration = ViewConfiguration.get(context)
    touchSlop = configuration.scaledTouchSlop
    edgeMargin = 16.dp2px(context)
  }

  /**
   * 贴边动画
   */
  private fun snapToEdge() {
    // The cast requires an attached parent; a null parent throws.
    val parent = parent as View
    val scaledRight = width * scaleX
    val scaledBottom = height * scaleY
    // The side is chosen by the view's horizontal centre. Example: with parent right 1080, scaled
    // width 300 and margin 48px, translationX 300 puts the centre at 450 < 540, so it animates to
    // 48. translationX 500 gives 650, so it animates to 1080-300-48=732.
    val translationXTo: Float = if (translationX + scaledRight / 2 < parent.width / 2f) {
      edgeMargin.toFloat()
    } else {
      parent.right - scaledRight - edgeMargin
    }
    // Vertical position is only clamped into the band from margin to bottom minus scaled height
    // minus margin; inside that band the view stays where it was dropped.
    val translationYTo: Float = when {
      translationY < edgeMargin -> {
        edgeMargin.toFloat()
      }
      translationY > parent.bottom - scaledBottom - edgeMargin -> {
        parent.bottom - scaledBottom - edgeMargin
      }
      else -> {
        translationY
      }
    }
    val animatorSet = AnimatorSet()
    animatorSet.playTogether(
      ObjectAnimator.ofFloat(this, "translationX", translationX, translationXTo),
      ObjectAnimator.ofFloat(this, "translationY", translationY, translationYTo)
    )
    animatorSet.duration =
      context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    animatorSet.start()
  }

  val pageId: Int
    get() = player?.getPageCore()?.getPageId() ?: throw IllegalStateException("No remote player.")
  val playerId: String
    get() = player?.options?.videoPlayerId ?: throw IllegalStateException("No remote player.")

  fun release() {
    // No-op when no player is attached; otherwise unhooks both listeners and clears the player's
    // surface before dropping it.
    player?.let {
      it.removeListener(stateListener)
      it.removeListener(progressListener)
      it.setSurface(null)
      player = null
      surfaceCallback = null
    }
  }

  fun setOnInternalClose(callback: () -> Unit) {
    closeListener = callback
  }

  override fun onTouchEvent(event: MotionEvent?): Boolean {
    event ?: return super.onTouchEvent(event)
    val x = event.rawX
    val y = event.rawY
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        lastTouchX = x
        lastTouchY = y
        touchDownX = lastTouchX
        touchDownY = lastTouchY
        // DOWN goes to super so pressed and click handling starts, and returning true keeps the
        // rest of the gesture coming here.
        super.onTouchEvent(event)
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        if (dragging) {
          val deltaX = x - lastTouchX
          val deltaY = y - lastTouchY
          Log.v(TAG, "deltaX=$deltaX deltaY=$deltaY")
          translationX += deltaX
          translationY += deltaY
        } else {
          val diffX = x - touchDownX
          val diffY = y - touchDownY
          // A drag starts once either axis moves touchSlop pixels from the down point; that move
          // does not shift the view.
          dragging = diffX.absoluteValue >= touchSlop || diffY.absoluteValue >= touchSlop
        }
        // Updated on every move, so the first drag step is measured from the previous event, not
        // from the down point.
        lastTouchX = x
        lastTouchY = y
        return true
      }
      MotionEvent.ACTION_UP -> {
        // After a drag the view snaps and the event is consumed, so no click fires; a tap resets
        // touch state and lets super deliver the click.
        if (dragging) {
          snapToEdge()
          dragging = false
        } else {
          touchDownX = 0f
          touchDownY = 0f
          lastTouchX = 0f
          lastTouchY = 0f
          dragging = false
          return super.onTouchEvent(event)
        }
        return true
      }
      else -> return super.onTouchEvent(event)
    }
  }
}
