/*
 * Holder for normal-style rows with its own icon background selectors. Once the icon outcome is
 * known, it makes the background transparent behind a shown icon, or a solid color when the icon
 * is hidden. Until then, the selector set in bind stays.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.view.View
import com.syvonix.lib.applet.R

internal class NormalMoreMenuViewHolder(
    itemView: View,
    onMenuItemClicked: (MoreMenuItem) -> Unit
) : MoreMenuViewHolder(itemView, onMenuItemClicked) {

    override fun getIconBackgroundResource(enabled: Boolean): Int {
        return if (enabled) {
            R.drawable.fin_applet_selector_normal_more_menu_item_icon_bg
        } else {
            R.drawable.fin_applet_selector_normal_more_menu_item_icon_bg_disable
        }
    }

    override fun onBitmapIconLoaded() {
        super.onBitmapIconLoaded()
        iconLayout.setBackgroundResource(android.R.color.transparent)
    }

    override fun onIconShown() {
        super.onIconShown()
        iconLayout.setBackgroundResource(android.R.color.transparent)
    }

    override fun onIconHidden() {
        super.onIconHidden()
        iconLayout.setBackgroundResource(R.color.color_e6ecf6)
    }

}
