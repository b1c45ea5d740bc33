package com.syvonix.lib.applet.anim

/**
 * The animations of the applet activity: entering and leaving when it comes to the front, and
 * when it goes to the back. 0 means no animation.
 */
open class Anim(
    val toFrontEnterAnim: Int,
    val toFrontExitAnim: Int,
    val toBackEnterAnim: Int,
    val toBackExitAnim: Int
)

object FadeInAnim : Anim(
    android.R.anim.fade_in,
    android.R.anim.fade_out,
    android.R.anim.fade_in,
    android.R.anim.fade_out
)

/**
 * The transition the applet activity uses from now on; none until one is set.
 */
@Volatile
private var currentAnim: Anim = Anim(0, 0, 0, 0)

val activityTransitionAnim: Anim
    get() = currentAnim

fun setActivityTransitionAnim(anim: Anim) {
    currentAnim = anim
}
