package com.syvonix.lib.applet.media.video.gesture2;

/**
 * Declares no members. Implementing it adds nothing to a class.
 */
public interface Marker {
}
