/*
 * Turns the view VISIBLE when the animation starts; self-removal follows at end or cancel.
 */
package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.view.View

class ShowOnStartListener(
    private val view: View
) : SelfRemovingAnimatorListener() {

    override fun onAnimationStart(animation: Animator?) {
        super.onAnimationStart(animation)
        view.visibility = View.VISIBLE
    }

}
