/*
 * Stand-in for the bottom sheet library's menu item (no usable artifact is served by Maven
 * Central): a plain menu item with an id, a title and an optional icon.
 */
package com.syvonix.lib.applet.externallib.bottomsheet.menu

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.view.menu.ActionMenuItem

class BottomSheetMenuItem(context: Context, id: Int, title: CharSequence?, icon: Drawable?) :
    ActionMenuItem(context, 0, id, 0, id, title) {

    init {
        setIcon(icon)
    }
}
