/*
 * Binds one more-menu item into a RecyclerView row: the click listener, the enabled or dimmed
 * look, the title and the icon. When the item's image is non-empty the icon is loaded
 * asynchronously through ImageLoader; otherwise it comes from the drawable resource in item.icon.
 * boundItem records the item last bound, so load callbacks that arrive after the row was rebound
 * are dropped. Subclasses restyle the icon area through onIconLoaded, onIconBound and
 * onIconHidden.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.uniplugins_mopsdk.R

open class MoreMenuItemViewHolder(itemView: View,
                                  val onMenuItemClicked: (menu: MoreMenuItem) -> Unit
                                  ) : RecyclerView.ViewHolder(itemView) {

    private val rootLayout = itemView.findViewById<FrameLayout>(R.id.flRoot)
    val iconLayout = itemView.findViewById<RelativeLayout>(R.id.rlIcon)
    val iconView = itemView.findViewById<ImageView>(R.id.ivIcon)
    private val titleView = itemView.findViewById<TextView>(R.id.tvTitle)
    /**
     * Compared by identity in the load callbacks; bind replaces it before starting a new load.
     */
    private var boundItem: MoreMenuItem? = null

    private fun loadIcon(item: MoreMenuItem) {
        val icon = item.image
        // A relative image such as "/img/a.png" is appended to the API server address.
        var url = if (URLUtil.isNetworkUrl(icon)) icon else FinAppDataSource.getFinAppInfo().finStoreConfig.apiServer + icon
        // Shared by every attempt through the local function, so one icon gets at most four loads
        // (the first plus three retries) before falling back.
        var retryCount = 0
        fun loadTask() {
            ImageLoader.get(itemView.context).load(url, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    if (boundItem !== item) return
                    iconView.run {
                        visibility = View.VISIBLE
                        setImageBitmap(bitmap)
                        onIconLoaded()
                    }
                }

                override fun onLoadFailure() {
                    if (boundItem !== item) return
                    FinAppTrace.d("MoreMenu", "onLoadFailure : $retryCount")
                    // Retry a few times, then fall back to the local icon resource
                    if (retryCount < 3) {
                        retryCount += 1
                        loadTask()
                    } else {
                        bindIcon(item)
                    }
                }
            })
        }
        loadTask()
    }

    open fun onIconLoaded() {
    }

    private fun bindIcon(item: MoreMenuItem) {
        val icon = item.icon
        // A bad resource id can make getDrawable throw; both that and a null result hide the icon,
        // call onIconHidden and return early.
        val iconDrawable: Drawable = try {
            ContextCompat.getDrawable(itemView.context, icon)
        } catch (error: Exception) {
            error.printStackTrace()
            null
        } ?: run {
            iconView.visibility = View.GONE
            onIconHidden()
            return
        }
        iconView.run {
            visibility = View.VISIBLE
            setImageDrawable(iconDrawable)
            onIconBound()
        }
    }

    open fun onIconBound() {
    }

    open fun onIconHidden() {
    }

    fun bind(menuItem: MoreMenuItem) {
        // Set first so that callbacks from the item this row showed earlier are ignored.
        boundItem = menuItem
        rootLayout.setOnClickListener {
            onMenuItemClicked(menuItem)
        }
        when {
            menuItem.isEnable -> {
                rootLayout.isEnabled = true
                iconLayout.setBackgroundResource(R.drawable.fin_applet_selector_more_menu_item_icon_bg)
                iconView.alpha = 1F
                titleView.alpha = 1F
            }
            else -> {
                rootLayout.isEnabled = false
                iconLayout.setBackgroundResource(R.drawable.fin_applet_selector_more_menu_item_icon_bg_disable)
                iconView.alpha = 0.2F
                titleView.alpha = 0.4F
            }
        }
        titleView.text = menuItem.title
        // An empty image string means the local resource is used at once, with no network load.
        if (menuItem.image.isEmpty()) {
            bindIcon(menuItem)
        } else {
            loadIcon(menuItem)
        }
    }
}
