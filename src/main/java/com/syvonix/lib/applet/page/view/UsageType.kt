package com.syvonix.lib.applet.page.view

/**
 * A device feature the applet is using in the background, shown to the user while in use.
 */
enum class UsageType {
    LOCATION,
    RECORD
}
