/*
 * Sets the view to GONE when the animation ends, after super has removed this listener.
 */
package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.view.View

class HideAfterEndListener(
    private val view: View
) : SelfRemovingAnimatorListener() {

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        view.visibility = View.GONE
    }
}
