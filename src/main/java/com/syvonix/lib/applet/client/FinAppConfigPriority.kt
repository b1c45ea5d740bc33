package com.syvonix.lib.applet.client

/**
 * Which setting wins for a FinAppConfig option (header, screenshot, watermark, back-home button):
 * GLOBAL, the SDK-wide one, is the default.
 */
enum class FinAppConfigPriority {
    GLOBAL
}
