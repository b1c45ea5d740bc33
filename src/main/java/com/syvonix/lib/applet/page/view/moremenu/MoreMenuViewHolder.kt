/*
 * Binds one more-menu item to a row by setting its click action, its enabled or dimmed look and
 * its title, then showing an icon from a URL or from a drawable resource. A URL load runs as an
 * IconLoadTask held in currentTask. Each result is posted to the view and dropped if a later bind
 * replaced the task, so a recycled row keeps its own icon. Failed loads retry, then fall back to
 * the resource icon, and subclasses react through overridable hooks.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader

internal open class MoreMenuViewHolder(
    itemView: View,
    val onMenuItemClicked: (MoreMenuItem) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val rootLayout: FrameLayout = itemView.findViewById(R.id.flRoot)
    val iconLayout: RelativeLayout = itemView.findViewById(R.id.rlIcon)
    val icon: ImageView = itemView.findViewById(R.id.ivIcon)
    private val title: TextView = itemView.findViewById(R.id.tvTitle)

    // The icon load for the item currently bound; results from any other load are ignored.
    private var currentTask: IconLoadTask? = null

    /**
     * One chain of load attempts for a bound item: attempts counts the retries already made, and
     * item supplies the resource fallback.
     */
    private inner class IconLoadTask(
        private val url: String,
        private var attempts: Int,
        private val item: MoreMenuItem
    ) {
        fun load() {
            ImageLoader.get(itemView.context).load(url, IconLoadCallback())
        }
        private inner class IconLoadCallback : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) {
                // Posted so the bitmap is applied on the UI thread.
                itemView.post(SetBitmapRunnable(r))
            }

            override fun onLoadFailure() {
                FinAppTrace.d("MoreMenu", "onLoadFailure : $attempts")
                itemView.post {
                    if (currentTask !== this@IconLoadTask) return@post
                    // Starting from 0, failures at 0, 1 and 2 each retry, so up to four loads run,
                    // and the failure seen at 3 falls back to the resource icon.
                    if (attempts < 3) {
                        attempts += 1
                        load()
                    } else {
                        setIconFromResource(item)
                    }
                }
            }

            private inner class SetBitmapRunnable(private val bitmap: Bitmap): Runnable {
                override fun run() {
                    if (currentTask !== this@IconLoadTask) return
                    icon.visibility = View.VISIBLE
                    icon.setImageBitmap(bitmap)
                    onBitmapIconLoaded()
                }
            }
        }
    }

    private fun loadIconFromUrl(item: MoreMenuItem) {
        var url = item.image
        // Relative paths get the API server prefixed, e.g. "/img/a.png" becomes apiServer +
        // "/img/a.png", while http and https URLs are kept.
        if (!URLUtil.isNetworkUrl(url)) {
            url = AppletHolder.getAppInfo().finStoreConfig.apiServer + url
        }
        val task = IconLoadTask(url, 0, item)
        // Set before loading, so callbacks from this row's earlier task fail the identity check.
        currentTask = task
        task.load()
    }

    private fun setIconFromResource(item: MoreMenuItem) {
        // An icon id of -1 means no resource icon, and a lookup that throws is treated the same
        // way: both hide the icon.
        val iconDrawable = if (item.icon != -1) {
            try {
                ContextCompat.getDrawable(itemView.context, item.icon)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }

        if (iconDrawable == null) {
            icon.visibility = View.GONE
            onIconHidden()
        } else {
            icon.visibility = View.VISIBLE
            icon.setImageDrawable(iconDrawable)
            onIconShown()
        }
    }

    /**
     * Hooks run after a URL bitmap is shown, a resource icon is shown or the icon is hidden; they
     * are empty here.
     */
    open fun onBitmapIconLoaded() {

    }

    open fun onIconShown() {

    }

    open fun onIconHidden() {

    }

    fun bind(menuItem: MoreMenuItem) {
        rootLayout.setOnClickListener {
            onMenuItemClicked(menuItem)
        }

        // A disabled row cannot be clicked and is dimmed, with the icon at 0.2 alpha and the title
        // at 0.4.
        if (menuItem.isEnable) {
            rootLayout.isEnabled = true
            iconLayout.setBackgroundResource(getIconBackgroundResource(true))
            icon.alpha = 1.0f
            title.alpha = 1.0f
        } else {
            rootLayout.isEnabled = false
            iconLayout.setBackgroundResource(getIconBackgroundResource(false))
            icon.alpha = 0.2f
            title.alpha = 0.4f
        }

        title.text = menuItem.title


        if (menuItem.image.isEmpty()) {
            // Clearing the task makes results from a load started by an earlier bind get ignored.
            currentTask = null
            setIconFromResource(menuItem)
        } else {
            loadIconFromUrl(menuItem)
        }
    }


    @DrawableRes
    open fun getIconBackgroundResource(enabled: Boolean): Int {
        return if (enabled) {
            R.drawable.fin_applet_selector_more_menu_item_icon_bg
        } else {
            R.drawable.fin_applet_selector_more_menu_item_icon_bg_disable
        }
    }


}
