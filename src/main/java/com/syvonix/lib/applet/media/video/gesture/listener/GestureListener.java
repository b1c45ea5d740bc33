/*
 * Receives GestureEvent objects through onGesture, plus an argument-free onGestureEnd
 * notification.
 */
package com.syvonix.lib.applet.media.video.gesture.listener;

import com.syvonix.lib.applet.media.video.gesture.event.GestureEvent;

public interface GestureListener {
    void onGesture(GestureEvent gestureEvent);
    void onGestureEnd();
}
