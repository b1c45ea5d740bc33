package com.syvonix.lib.applet.page.view.moremenu

/**
 * Kind of a menu item the host registers: COMMON items are shown as they are, ON_MINI_PROGRAM
 * items only where the applet agrees to them.
 */
enum class MoreMenuType {
    COMMON,
    ON_MINI_PROGRAM
}
