/*
 * Plain MoreMenuView variant that inflates the normal menu layout and gives the inner menu adapter
 * the normal item layout. Its cancel-background, margin-adjustment and about-applet overrides have
 * empty bodies, so this view leaves cancel styling and item margins unchanged and does nothing on
 * the about action.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.uniplugins_mopsdk.R

class MoreMenuNormalView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0) : MoreMenuView(context, attrs, defStyleAttr) {

    override fun inflateLayout(): View {
        // Passing this as the root attaches the inflated layout directly to this view.
        return View.inflate(context, R.layout.fin_applet_more_menu_normal, this)
    }

    override fun createInnerMenuItemsAdapter(): MoreMenuAdapter {
        return super.createInnerMenuItemsAdapter().apply {
            // Only the row layout changes; the rest of the adapter comes from the base class.
            layoutRes = R.layout.fin_applet_item_more_menu_normal
        }
    }

    override fun setCancelBackground(backgroundRes: Int) {
    }

    override fun adjustLayoutMargins(innerOffset: Int,
                                     innerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
                                     registerOffset: Int,
                                     registerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
                                     cancelOffset: Int) {
    }

    override fun onAboutApplet() {
    }

}
