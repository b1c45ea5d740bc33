/*
 * An animator listener that takes itself off the animator when the animation ends or is cancelled.
 * A listener added for one run is therefore not called again when the same animator is started
 * later.
 */
package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

open class SelfRemovingAnimatorListener : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animator: Animator?) {
        super.onAnimationEnd(animator)
        animator?.removeListener(this)
    }

    override fun onAnimationCancel(animator: Animator?) {
        super.onAnimationCancel(animator)
        animator?.removeListener(this)
    }

    override fun onAnimationEnd(animator: Animator?, isReverse: Boolean) {
        super.onAnimationEnd(animator, isReverse)
        animator?.removeListener(this)
    }
}
