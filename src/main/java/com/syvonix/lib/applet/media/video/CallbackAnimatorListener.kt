/*
 * Runs the given callback at every animation end. It is never removed, so a replayed animator
 * calls it again.
 */
package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class CallbackAnimatorListener(
    private val callback: () -> Unit
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        callback.invoke()
    }

}
