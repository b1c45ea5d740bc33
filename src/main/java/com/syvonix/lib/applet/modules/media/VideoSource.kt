/*
 * Pairs a type label with a source; out T makes it covariant.
 */
package com.syvonix.lib.applet.modules.media

data class VideoSource<out T>(val type: String, val source: T)
