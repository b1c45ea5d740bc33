package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.syvonix.lib.applet.utils.screen.dp2px
import com.syvonix.lib.applet.utils.screen.postDelayWithRemember
import com.syvonix.uniplugins_mopsdk.R

class VideoController {

    inner class CaptureClickListener(private val context: Context) : View.OnClickListener {

        override fun onClick(view: View?) {
            // Runs once a frame has been captured. The toast and the preview appear only if the
            // saved file exists.
            playerOf()?.setFrameCallback { bitmap, file, uri, originWidth, originHeight, _ ->
                if (file.exists()) {
                    Toast.makeText(context, context.getString(R.string.fin_applet_media_toast_capture_result, file.parent),
                        Toast.LENGTH_SHORT
                    ).show()

                    val width = context.dp2px(120)
                    // The preview is 120dp wide and keeps the source aspect ratio. For example, a
                    // 1920x1080 frame at 360px wide gives 360*1080/1920 = 202px, using integer
                    // division.
                    val height = width * originHeight / originWidth

                    val layoutParams = captureResultViewOf().layoutParams as ViewGroup.LayoutParams
                    layoutParams.width = width
                    layoutParams.height = height
                    captureResultViewOf().requestLayout()

                    captureResultIvOf().setImageBitmap(bitmap)
                    captureResultViewOf().visibility = View.VISIBLE
                    // After 6 seconds the preview hides itself and drops the bitmap from the
                    // ImageView.
                    captureResultViewOf().postDelayWithRemember(6000L) {
                        captureResultViewOf().visibility = View.GONE
                        captureResultIvOf().setImageDrawable(null)
                    }

                    // Tapping the preview shares the captured image.
                    captureResultIvOf().setOnClickListener(ShareImageClickListener(uri))
                }
            }
        }

        inner class ShareImageClickListener(val uri: Uri) : View.OnClickListener {
            override fun onClick(view: View?) {
                shareImage(view)
            }

            /**
             * Sends the captured uri as image/jpeg through ACTION_SEND.
             */
            fun shareImage(rootView: View?) {
                val context = context
                context.startActivity(Intent().also {
                    val action = Intent.ACTION_SEND
                    it.apply {
                        putExtra(Intent.EXTRA_STREAM, uri)
                        type = "image/jpeg"
                        this.action = action
                    }
                })
            }
        }
    }

    class HideViewOnAnimationEnd(private val view: View) : SelfRemovingAnimatorListener() {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)

            view.visibility = View.GONE
        }
    }

    class ShowViewOnAnimationStart(private val view: View) : SelfRemovingAnimatorListener() {

        override fun onAnimationStart(animator: Animator?) {
            super.onAnimationStart(animator)

            view.visibility = View.VISIBLE
        }
    }

    /**
     * When the wrapped animation ends, it schedules the runnable to run 4 seconds later. It also
     * stores the runnable under a view tag so it can be looked up and cancelled.
     */
    class DelayedDismissAnimator(
        animCallback: Animator.AnimatorListener?,
        val view: View,
        private val runnable: Runnable?,
        outAnimCallback: Animator.AnimatorListener?
    ) : AnimatorListenerWrapper(animCallback) {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            runnable?.let {
                val delayMills = 4000L
                view.postDelayed(it, delayMills)
                view.setTag(R.id.fin_applet_animation_delay_runnable, it)
            }
        }
    }

    class HideViewAfterAnimation(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            view.visibility = View.GONE
        }
    }

    class ShowViewAfterAnimationStart(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationStart(animator: Animator?) {
            super.onAnimationStart(animator)
            view.visibility = View.VISIBLE
        }
    }

    /**
     * This listener does not remove itself, so the callback runs on every end of the animator.
     */
    class AnimationEndCallback(private val callback: () -> Unit) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            callback()
        }
    }
}
