/*
 * Binds each AppletScopeBean to an inflated row showing its name and a switch, then reports every
 * user toggle to the callback after writing the new state into that bean.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.uniplugins_mopsdk.R

/**
 * Rows map one-to-one onto list, and a toggled switch changes its bean in place.
 */
class AppletScopeRVAdapter(
    val list :List<AppletScopeBean>,
    val callback: AppletScopeCheckCallback
): RecyclerView.Adapter<AppletScopeViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppletScopeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fin_applet_item_applet_scope,parent,false)
        return AppletScopeViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppletScopeViewHolder, position: Int) {
        holder.tvDesc.text = list[position].name
        // Clearing the listener first keeps the isChecked assignment below from firing a listener
        // left by an earlier bind when a recycled holder is reused.
        holder.scopeSwitch.setOnCheckedChangeListener(null)
        holder.scopeSwitch.isChecked = list[position].enable
        // The lambda captures this bind's position, sets enable on that bean, then passes the same
        // bean to callback.
        holder.scopeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            list[position].enable =isChecked
            callback.onCheckChanged(list[position])
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }


}
