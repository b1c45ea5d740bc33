/*
 * Shows each scope bean as a row with its name and a switch for its enable flag. Toggling a switch
 * writes the new value into that same bean and then hands the bean to the callback, so the caller
 * receives the already-updated object.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback

internal class AppletScopeRVAdapter(
    val list: List<AppletScopeBean>,
    val callback: AppletScopeCheckCallback
) : RecyclerView.Adapter<AppletScopeViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppletScopeViewHolder {
        return AppletScopeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fin_applet_item_applet_scope, parent, false)
        )
    }

    override fun onBindViewHolder(holder: AppletScopeViewHolder, position: Int) {
        holder.tvDesc.text = list[position].name
        // The listener is cleared before isChecked is set so that a recycled row's old listener
        // does not fire and report a change the user never made.
        holder.scopeSwitch.setOnCheckedChangeListener(null)
        holder.scopeSwitch.isChecked = list[position].enable
        holder.scopeSwitch.setOnCheckedChangeListener { _, isChecked ->
            list[position].enable = isChecked
            callback.onCheckChanged(list[position])
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
