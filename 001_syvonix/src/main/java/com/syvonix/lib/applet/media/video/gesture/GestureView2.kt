/*
 * Passes touch events from a see-through view to an optional GestureController while it reports
 * gestures enabled, and otherwise uses normal View handling. Claiming the down event lets the rest
 * of the gesture reach this view. A move is consumed only when the controller reports it handled.
 * Up and cancel go to the controller and then to the superclass.
 */
package com.syvonix.lib.applet.media.video.gesture

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.syvonix.lib.applet.media.video.GestureController
import com.syvonix.lib.applet.utils.extensions.isNotTrue

/**
 * 透明滑动控制的View
 */
internal class GestureView2 : View {

    var videoGestureHandler: GestureController? = null
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onTouchEvent(event: MotionEvent): Boolean {
        //没有手势处理器或手势未启用时交给父类处理
        if (videoGestureHandler?.isGestureEnabled().isNotTrue) {
            return super.onTouchEvent(event)
        }
        when (event.action) {
            //手指刚按下的时候
            MotionEvent.ACTION_DOWN -> {
                //手势开始
                videoGestureHandler?.handleTouchEvent(event)
                // Returning true here keeps the following move, up and cancel events coming to
                // this view, whatever the controller returns for the down event.
                return true
            }
            //触摸滑动时执行
            MotionEvent.ACTION_MOVE -> {
                if (videoGestureHandler?.handleTouchEvent(event) == true) {
                    return true
                }
            }
            //手指离开屏幕获取取消的时候.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                //手势结束
                videoGestureHandler?.handleTouchEvent(event)
            }
        }
        return super.onTouchEvent(event)
    }

}
