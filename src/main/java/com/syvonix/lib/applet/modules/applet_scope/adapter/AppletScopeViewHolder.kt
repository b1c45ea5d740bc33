/*
 * Holds the description text view and the scope switch of one list row, looked up once when the
 * holder is created.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.syvonix.uniplugins_mopsdk.R

class AppletScopeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val tvDesc:TextView = itemView.findViewById(R.id.tvDesc)
    val scopeSwitch:Switch = itemView.findViewById(R.id.scopeSwitch)
}
