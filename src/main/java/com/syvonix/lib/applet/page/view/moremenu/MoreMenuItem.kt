/*
 * Describes one more-menu entry. The secondary constructors fill the fields they don't take with
 * defaults, such as an empty image and an icon of -1 when no icon is given.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.support.annotation.DrawableRes

data class MoreMenuItem(
    val id: String,
    val title: String,
    val image: String,
    @DrawableRes val icon: Int,
    val type: MoreMenuType = MoreMenuType.COMMON,
    val isEnable: Boolean = true
) {
    /**
     * A numeric id is stored as its decimal string, so 7 becomes "7".
     */
    constructor(id: Int, @DrawableRes icon: Int, title: String, isEnable: Boolean = true):
            this(id.toString(), title, "", icon, MoreMenuType.COMMON, isEnable)
    constructor(id: String, title: String, type: MoreMenuType) :
            this(id, title, "", -1, type, true)
    constructor(id: String, title: String, type: MoreMenuType, isEnable: Boolean = true) :
            this(id, title, "", -1, type, isEnable)
}
