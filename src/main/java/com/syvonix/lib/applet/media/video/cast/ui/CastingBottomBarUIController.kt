package com.syvonix.lib.applet.media.video.cast.ui

import android.content.Context

/**
 * Controls the bar shown under the video while it is cast to a device; CastingBottomBarFactory
 * builds one per request.
 */
class CastingBottomBarUIController(val context: Context)
