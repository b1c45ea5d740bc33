package com.syvonix.lib.applet.media.camera

/**
 * A preview size together with its index in the camera's own list of sizes.
 */
internal data class IndexedSize(val index: Int, val width: Int, val height: Int)
