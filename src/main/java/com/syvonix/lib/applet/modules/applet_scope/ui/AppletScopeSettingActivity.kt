/*
 * Shows the scope settings for one applet. It resolves the applet's id and title and loads that
 * applet's scopes through AppletScopeManager. Only recognised scopes are kept, and each is listed
 * with a switch whose change is saved at once. The hint text and its placement depend on whether
 * that list is empty. onCreate sets the content view before init and initView because both look
 * views up by id. init must run before initView, since it creates the adapter that initView
 * attaches.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ext.screen.dipToPixel as dipToPx
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletScopeRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.ThemeUtil

internal class AppletScopeSettingActivity : BaseActivity() {

    private lateinit var scopeManager: AppletScopeManager
    private lateinit var scopeList: List<AppletScopeBean>
    private lateinit var adapter: AppletScopeRVAdapter

    private fun init() {
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_setting))

        // The intent extras are only a fallback. When an applet is currently held, its app info
        // replaces both the id and the title.
        var appId = intent.getStringExtra("appId")
        var appTitle = intent.getStringExtra("appTitle")
        if (AppletHolder.getCurrentApplet() != null) {
            appId = AppletHolder.getAppInfo().appId
            appTitle = AppletHolder.getAppInfo().appTitle
        }

        scopeManager = AppletScopeManager(this, appId)
        // Entries whose key is not in CONSTANTS_SCOPE_LIST are dropped, so an applet that has only
        // unknown scopes is treated as empty.
        scopeList = scopeManager.getAppletScopeList()
            .filter { AppletScopeBean.CONSTANTS_SCOPE_LIST.contains(it.scope) }
        val layout = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // With an empty list, the hint is centred horizontally 140dp from the top. Otherwise it
        // sits on the left with margins above the list. dipToPx converts dp to pixels.
        if (scopeList.isEmpty()) {
            layout.topMargin = dipToPx(140)
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL)
            findViewById<TextView>(R.id.tvHint).layoutParams = layout
            // A null title is formatted into the hint as an empty string.
            findViewById<TextView>(R.id.tvHint).text =
                getString(R.string.fin_applet_applet_scope_empty, appTitle ?: "")
        } else {
            layout.leftMargin = dipToPx(16)
            layout.topMargin = dipToPx(24)
            layout.bottomMargin = dipToPx(5)
            findViewById<TextView>(R.id.tvHint).layoutParams = layout
            findViewById<TextView>(R.id.tvHint).text =
                getString(R.string.fin_applet_applet_scope_not_empty, appTitle ?: "")
        }

        // The list shown holds only the recognised scopes, the same ones the empty check
        // above counts.
        val list = ArrayList(scopeList)
        adapter = AppletScopeRVAdapter(list, object : AppletScopeCheckCallback {
            override fun onCheckChanged(bean: AppletScopeBean) {
                // Saves the bean immediately; its enable flag has already been updated by the
                // adapter.
                scopeManager.updateAppletScope(bean)
            }
        })
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme comes from the current applet's config when there is one, otherwise from the
        // client config. That config may be null, in which case null is passed on.
        val config = if (AppletHolder.getCurrentApplet() != null) {
            AppletHolder.getFinAppConfig().uiConfig
        } else {
            FinAppClient.finAppConfig?.uiConfig
        }
        ThemeUtil.applyNightMode(delegate, config)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)

        init()
        initView()
        initStatusBar()
    }

}
