package com.syvonix.lib.applet.media.transform

/**
 * One YUV image: its bytes, its size and its layout (an android.graphics.ImageFormat constant such
 * as NV21).
 */
class YuvFrame(val bytes: ByteArray, val width: Int, val height: Int, val format: Int)
