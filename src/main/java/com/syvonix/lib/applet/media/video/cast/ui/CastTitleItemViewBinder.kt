/*
 * Binds CastTitleItem entries in the cast device list to a title row. The inflated layout provides
 * a title text and a loading indicator. Each bind copies the title and shows the indicator only
 * while isLoading is true.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.adapter.binder.ListItemBinder

internal class CastTitleItemViewBinder : ListItemBinder<CastTitleItem, CastTitleItemViewBinder.ViewHolder>() {
    /**
     * 刷新界面
     */
    override fun onBindViewHolder(holder: ViewHolder, item: CastTitleItem) {
        holder.tv_fin_cast_item_title.text = item.title
        // GONE rather than INVISIBLE, so the indicator takes up no space in the row when nothing
        // is loading.
        holder.pb_fin_cast_loading.visibility = if (item.isLoading) View.VISIBLE else View.GONE
    }

    /**
     * 填充标题的Layout
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.fin_applet_cast_v_popup_rv_item_title, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tv_fin_cast_item_title: TextView = itemView.findViewById(R.id.tv_fin_cast_item_title)
        val pb_fin_cast_loading: View = itemView.findViewById(R.id.pb_fin_cast_loading)
    }
}
