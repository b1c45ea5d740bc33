package com.syvonix.lib.applet.model

/**
 * One tab of the applet's tab bar: its page, text, colours and icons.
 */
class TabItemInfo {
    @JvmField
    var pagePath: String? = null

    @JvmField
    var text: String? = null

    @JvmField
    var color: String? = null

    @JvmField
    var selectedColor: String? = null

    @JvmField
    var iconPath: String? = null

    @JvmField
    var selectedIconPath: String? = null

    fun getPagePath(): String? = pagePath
}
