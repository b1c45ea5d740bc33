/*
 * Variant of the more-menu view that inflates its own content layout, supplies its own content
 * background drawable and color, and sets the inner adapter to build normal-style rows. Its
 * content-reset, cancel-background and menu-layout overrides do nothing and do not call super, so
 * the base behaviour for those steps is skipped.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R

internal class NormalMoreMenu @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MoreMenuView(context, attrs, defStyleAttr) {

    override fun inflateContentView(): View {
        return View.inflate(context, R.layout.fin_applet_more_menu_normal, this)
    }

    override fun createInnerMenuAdapter(): MoreMenuAdapter {
        // Switching the row layout here makes the adapter create NormalMoreMenuViewHolder for
        // every row.
        return super.createInnerMenuAdapter().apply {
            setLayoutRes(R.layout.fin_applet_item_more_menu_normal)
        }
    }

    override fun resetContentState() {
    }

    override fun getContentBackgroundResource(): Int =
        R.drawable.fin_applet_shape_normal_more_menu

    override fun getContentBackgroundColor(): Int =
        ContextCompat.getColor(
            context,
            R.color.fin_color_bg_normal_more_menu_auto
        )

    override fun setCancelBackground(backgroundRes: Int) {
    }

    override fun adjustMenuLayout(
        innerMenuItemsMargin: Int,
        innerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
        registerMenuItemsMargin: Int,
        registerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
        registerCount: Int
    ) {
    }


}
