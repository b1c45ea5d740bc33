/*
 * Wraps proxy. After the wrapped end handling, it posts runnable on the view 4000 ms later and
 * stores it under the fin_applet_animation_delay_runnable tag. A null runnable adds nothing.
 */
package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.view.View
import com.syvonix.lib.applet.R

class DelayedRunnableListener(
    proxy: Animator.AnimatorListener,
    private val view: View,
    private val runnable: Runnable?,
    volatile: Animator.AnimatorListener
) : VideoController.AnimatorListenerWrapper(proxy) {

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        if (runnable != null) {
            view.postDelayed(runnable, 4000L)
            view.setTag(R.id.fin_applet_animation_delay_runnable, runnable)
        }
    }
}
