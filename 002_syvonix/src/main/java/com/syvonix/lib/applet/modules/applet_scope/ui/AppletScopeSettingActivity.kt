/*
 * Lists the current applet's scope entries and lets the user toggle them. onCreate applies night
 * mode and inflates the layout. It then runs init, which builds an AppletScopeManager for the app
 * id, reads its scope list to choose the hint's text and placement, and creates the adapter.
 * initView then attaches the adapter to the RecyclerView. Each toggle is handed straight to
 * updateAppletScope.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletScopeRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.uniplugins_mopsdk.R

class AppletScopeSettingActivity : BaseActivity() {

    /**
     * All three lateinit fields are assigned only in init(); reading any of them before init runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var scopeManager: AppletScopeManager
    private lateinit var scopeList: List<AppletScopeBean>
    private lateinit var adapter: AppletScopeRVAdapter

    private fun init() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.fin_applet_setting)
        }
        val finAppInfo = FinAppDataSource.finAppInfo
        scopeManager = AppletScopeManager(this, finAppInfo.appId)
        scopeList = scopeManager.getAppletScopeList()
        val tvHint = findViewById<TextView>(R.id.tvHint)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // An empty list turns the hint into a centred message 140dp down. Otherwise it becomes a
        // left-aligned header with 16dp left, 24dp top and 5dp bottom margins.
        if (scopeList.isEmpty()){
            params.topMargin = dipToPixel(this,140)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            tvHint.layoutParams = params
            tvHint.text = getString(R.string.fin_applet_applet_scope_empty, finAppInfo.appTitle ?: "")
        }else{
            params.leftMargin = dipToPixel(this,16)
            params.topMargin = dipToPixel(this,24)
            params.bottomMargin = dipToPixel(this,5)
            tvHint.layoutParams = params
            tvHint.text = getString(R.string.fin_applet_applet_scope_not_empty, finAppInfo.appTitle ?: "")
        }
        // Only entries whose scope is in CONSTANTS_SCOPE_LIST become rows, while the hint above is
        // chosen from the unfiltered list.
        adapter = AppletScopeRVAdapter(scopeManager.getAppletScopeList().filter {
            AppletScopeBean.CONSTANTS_SCOPE_LIST.contains(it.scope)
        }, object : AppletScopeCheckCallback {

            override fun onCheckChanged(bean: AppletScopeBean) {
                // Each change goes to the manager as it happens; this screen has no separate save
                // step.
                scopeManager.updateAppletScope(bean)
            }
        })
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rv).adapter = adapter
    }

    private fun initStatusBar() {
        // Resources.getColor with a Theme argument exists only from API 23, so older devices use
        // the single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            configStatusBar(resources.getColor(R.color.fin_color_bar_auto, theme))
        } else {
            configStatusBar(resources.getColor(R.color.fin_color_bar_auto))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Night mode is applied before setContentView, so the layout is inflated after the mode is
        // set.
        ThemeUtil.applyNightMode(delegate, FinAppDataSource.finAppConfig.uiConfig)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)
        // init must run before initView, because initView reads the adapter that init assigns.
        init()
        initView()
        initStatusBar()
    }
}
