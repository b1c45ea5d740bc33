/*
 * Passes touch events to a VideoTouchHandler while one is attached and active; otherwise the view
 * behaves like a plain View.
 */
package com.syvonix.lib.applet.media.video.gesture

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.syvonix.lib.applet.ui.isNotTrue
import com.syvonix.lib.applet.media.video.VideoTouchHandler

class GestureView2 @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    internal var videoGestureHandler: VideoTouchHandler? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (videoGestureHandler == null || videoGestureHandler?.isActive.isNotTrue()) {
            return super.onTouchEvent(event)
        }

        when (event.action) {
            // A move is consumed only when the handler says it used it; otherwise the default View
            // handling gets it.
            MotionEvent.ACTION_MOVE -> if (videoGestureHandler?.handleTouch(event) == true) {
                return true
            }

            // Returning true for every down is what makes Android deliver the rest of the gesture,
            // the moves and the final up or cancel, to this view.
            MotionEvent.ACTION_DOWN -> {
                videoGestureHandler?.handleTouch(event)
                return true
            }

            // The handler sees the end of the gesture, but the return value still comes from the
            // default View handling.
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> videoGestureHandler?.handleTouch(event)
        }
        return super.onTouchEvent(event)
    }

}
