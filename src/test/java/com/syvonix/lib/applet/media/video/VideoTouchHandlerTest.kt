/*
 * Feeds synthetic touch events to VideoTouchHandler over a 300 by 200 view and checks which
 * gesture callbacks reach the listener.
 */
package com.syvonix.lib.applet.media.video

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.syvonix.lib.applet.media.video.gesture.GestureListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTouchHandlerTest {

    private val calls = mutableListOf<String>()

    /**
     * Records the start, end and tap callbacks by name. The change callbacks carry percentages and
     * are left out, so the list shows only which gestures began or ended.
     */
    private val listener = object : GestureListener {
        override fun onDoubleTap() { calls += "doubleTap" }
        override fun onVolumeStart() { calls += "volumeStart" }
        override fun onSingleTap() { calls += "singleTap" }
        override fun onBrightnessEnd() { calls += "brightnessEnd" }
        override fun onVolumeChange(percent: Float) {}
        override fun onBrightnessChange(percent: Float) {}
        override fun onSeekChange(percent: Float) {}
        override fun onVolumeEnd() { calls += "volumeEnd" }
        override fun onSeekEnd() { calls += "seekEnd" }
        override fun onSeekStart() { calls += "seekStart" }
        override fun onBrightnessStart() { calls += "brightnessStart" }
    }

    /**
     * Every event has down time and event time 0 and no meta state, so only the action and the
     * position differ.
     */
    private fun touch(handler: VideoTouchHandler, action: Int, x: Float, y: Float) =
        handler.handleTouch(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun aTapWithAPixelOfJitterIsATapOnBothHalves() {
        val view = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 300, 200) }
        val handler = VideoTouchHandler(view, listener).apply {
            setActive(true)
            setLeftGestureEnabled(true)
            setRightGestureEnabled(true)
        }

        // x 50 lies in the left half and x 250 in the right, with both halves' gestures enabled;
        // each touch drifts one pixel down.
        for (x in listOf(50f, 250f)) {
            touch(handler, MotionEvent.ACTION_DOWN, x, 100f)
            touch(handler, MotionEvent.ACTION_MOVE, x, 101f)
            touch(handler, MotionEvent.ACTION_UP, x, 101f)
            // A second of main-looper time between touches lets any callback the handler posted
            // with a delay run before the next tap starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }

        // Two taps and no volume, brightness or seek start: the one-pixel drift counts as a tap on
        // both halves.
        assertEquals(listOf("singleTap", "singleTap"), calls)
    }
}
