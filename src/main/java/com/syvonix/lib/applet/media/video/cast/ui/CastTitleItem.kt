package com.syvonix.lib.applet.media.video.cast.ui

/**
 * A title row of the cast device list; isLoading shows the search spinner beside it.
 */
data class CastTitleItem(val title: String, val isLoading: Boolean)
