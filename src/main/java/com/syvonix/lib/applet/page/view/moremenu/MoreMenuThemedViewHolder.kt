/*
 * Row holder for themed menus that clears the icon background once an icon image or drawable is
 * shown and paints a fixed color when the icon is hidden, replacing the selector that bind sets.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.view.View
import com.syvonix.uniplugins_mopsdk.R

class MoreMenuThemedViewHolder(
    itemView: View,
    onMenuItemClicked: (menu: MoreMenuItem) -> Unit
) : MoreMenuItemViewHolder(itemView, onMenuItemClicked) {

    override fun onIconLoaded() {
        super.onIconLoaded()
        iconLayout.setBackgroundResource(android.R.color.transparent)
    }

    override fun onIconBound() {
        super.onIconBound()
        iconLayout.setBackgroundResource(android.R.color.transparent)
    }

    override fun onIconHidden() {
        super.onIconHidden()
        iconLayout.setBackgroundResource(R.color.color_e6ecf6)
    }

}
