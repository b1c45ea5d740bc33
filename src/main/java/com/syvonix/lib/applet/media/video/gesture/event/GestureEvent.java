package com.syvonix.lib.applet.media.video.gesture.event;

/**
 * One step of a gesture on the video: what it changes (brightness, volume or the seek position)
 * and the new level, from 0 to 1.
 */
public class GestureEvent {

    public static final int TYPE_BRIGHTNESS = 1;
    public static final int TYPE_VOLUME = 2;
    public static final int TYPE_SEEK = 3;

    private final int type;
    private final float percent;

    public GestureEvent(int type, float percent) {
        this.type = type;
        this.percent = percent;
    }

    public int getType() {
        return type;
    }

    public float getPercent() {
        return percent;
    }
}
