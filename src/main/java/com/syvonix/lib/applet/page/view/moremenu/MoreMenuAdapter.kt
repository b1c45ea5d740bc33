/*
 * Shows more-menu items in a RecyclerView, picks the view holder class from the current layout
 * resource, and passes each item click to the supplied lambda. Items are replaced as a whole
 * through updateMenus, which redraws the entire list.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvonix.uniplugins_mopsdk.R

class MoreMenuAdapter(
    private val context: Context,
    private val onMenuItemClicked : (MoreMenuItem) -> Unit
) : RecyclerView.Adapter<MoreMenuItemViewHolder>() {

    private val menus by lazy {
        mutableListOf<MoreMenuItem>()
    }

    /**
     * Read only when a holder is created, so changing it affects only holders made afterwards.
     */
    var layoutRes: Int = R.layout.fin_applet_item_more_menu

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreMenuItemViewHolder {
        val itemView = LayoutInflater.from(context).inflate(layoutRes, null)

        // The themed layout gets MoreMenuThemedViewHolder; the default layout and any other value
        // get the plain holder.
        return when(layoutRes) {
            R.layout.fin_applet_item_more_menu -> {
                MoreMenuItemViewHolder(itemView, onMenuItemClicked)
            }
            R.layout.fin_applet_item_more_menu_normal -> {
                MoreMenuThemedViewHolder(itemView, onMenuItemClicked)
            }
            else -> {
                MoreMenuItemViewHolder(itemView, onMenuItemClicked)
            }
        }
    }

    override fun getItemCount(): Int {
        return menus.size
    }

    override fun onBindViewHolder(holder: MoreMenuItemViewHolder, position: Int) {
        val item = menus[position]
        holder.bind(item)
    }

    fun updateMenus(menus: List<MoreMenuItem>) {
        // Copying into the adapter's own list means later changes to the caller's list do not
        // reach the adapter.
        this.menus.clear()
        this.menus.addAll(menus)
        notifyDataSetChanged()
    }

}
