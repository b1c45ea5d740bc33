/*
 * Stand-in for the photo picker library's media entry (no usable artifact is served by Maven
 * Central): one captured or picked file with its facts.
 */
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.models.album.entity

/**
 * [time] is in seconds; [type] is the mime type from the file name, [probedType] the one read from
 * the file itself.
 */
class Photo(
    val name: String,
    val path: String,
    val time: Long,
    val width: Int,
    val height: Int,
    val size: Long,
    val type: String?,
    val probedType: String?
)
