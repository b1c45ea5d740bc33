/*
 * Base class that gives its subclasses one-shot registration. Subclasses must call super to keep
 * the self-removal.
 */
package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * 这个 AnimatorListenerAdapter 的子类会在动画结束或取消时直接从注册的动画中移除自己。
 */
open class SelfRemovingAnimatorListener: AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator?) {
        super.onAnimationCancel(animation)
        animation?.removeListener(this)
    }

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        animation?.removeListener(this)
    }

    /**
     * Both end overloads remove the listener, so it detaches whichever one the animator invokes.
     */
    override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
        super.onAnimationEnd(animation, isReverse)
        animation?.removeListener(this)
    }
}
