package com.syvonix.lib.applet.media.compress

/**
 * What VideoCompressor compresses and how: the source (a file path, or a content:// or file:// address), the
 * output path, the size in KB below which the source is copied unchanged, the bitrate (quality, in
 * bits per second) and the box the output frame must fit in.
 */
class CompressOptions(
    val inputPath: String,
    val outputPath: String,
    val minSize: Int,
    val quality: Int,
    val maxWidth: Int,
    val maxHeight: Int
)
