/*
 * Empty interface with no methods, usable only as a type.
 */
package com.syvonix.lib.applet.media.video.gesture;

public interface Marker {
}
