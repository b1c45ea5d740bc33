/*
 * Feeds more-menu items to a RecyclerView, inflating each row from a configurable layout and
 * binding it through a holder that forwards clicks to the supplied callback. Because the layout
 * picks the holder class, setLayoutRes has to run before rows are created.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvonix.lib.applet.R

internal class MoreMenuAdapter constructor(
    private val context: Context,
    private val onMenuItemClicked: (MoreMenuItem) -> Unit
) : RecyclerView.Adapter<MoreMenuViewHolder>() {

    private val menus: MutableList<MoreMenuItem> by lazy { mutableListOf<MoreMenuItem>() }

    private var layoutRes: Int = R.layout.fin_applet_item_more_menu

    fun setLayoutRes(layoutRes: Int) {
        this.layoutRes = layoutRes
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreMenuViewHolder {
        val view = LayoutInflater.from(context).inflate(layoutRes, null)
        // Only the normal layout yields NormalMoreMenuViewHolder; the default or any other layout
        // gets a plain MoreMenuViewHolder.
        return when (layoutRes) {
            R.layout.fin_applet_item_more_menu -> MoreMenuViewHolder(view, onMenuItemClicked)
            R.layout.fin_applet_item_more_menu_normal -> NormalMoreMenuViewHolder(view, onMenuItemClicked)
            else -> MoreMenuViewHolder(view, onMenuItemClicked)
        }
    }

    override fun getItemCount(): Int = menus.size

    override fun onBindViewHolder(holder: MoreMenuViewHolder, position: Int) {
        holder.bind(menus[position])
    }

    /**
     * Replaces all items with a copy of the given list and redraws every row.
     */
    fun setMenus(menus: List<MoreMenuItem>) {
        this.menus.clear()
        this.menus.addAll(menus)
        notifyDataSetChanged()
    }

}
