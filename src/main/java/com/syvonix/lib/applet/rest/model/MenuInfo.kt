package com.syvonix.lib.applet.rest.model

/**
 * The more-menu items the store configures for an applet.
 */
data class MenuInfo(
    val total: Int?,
    val list: List<MenuInfoItem>?
)
