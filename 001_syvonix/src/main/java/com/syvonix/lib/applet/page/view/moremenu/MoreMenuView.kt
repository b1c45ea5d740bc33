/*
 * Builds the "more" popup panel for an applet page, with a header (avatar, title, app type label),
 * a row of built-in actions, a row of host-registered actions and a cancel button. toggleMenu
 * drives everything: showing calls refreshHeader, which rebuilds the built-in items and may ask
 * the page whether forwarding is allowed. It then fetches registered items over IPC and lays out
 * both rows on the UI thread through applyMenuItems, while the panel slides in and the background
 * fades. The isAnimating flag is shared by toggleMenu, showMenu, hideMenu and the animation
 * listeners, and blocks re-entry while an animation runs. applyOrientation must run before the
 * first show, because it is the only caller of initAnimations, and setMoreMenuListener must be
 * called before any show or click, because the listener is lateinit.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.debug.AppletDebugManager
import com.syvonix.lib.applet.ext.ui.dipToPixels
import com.syvonix.lib.applet.ext.ui.dipToPx
import com.syvonix.lib.applet.ext.ui.getFloatAppScreenHeight
import com.syvonix.lib.applet.ext.ui.getScreenOrientation
import com.syvonix.lib.applet.ext.ui.runOnUiThread
import com.syvonix.lib.applet.ipc.FinAppletsServerIpc
import com.syvonix.lib.applet.ipc.callback.IpcCallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Open so that subclasses can override the protected hooks for inflation, adapters, layout
 * margins, backgrounds and the about action. The companion factory may return NormalMoreMenu
 * instead of this base class.
 */
open class MoreMenuView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Both rows use the same adapter hook but get separate instances: this one holds the built-in
     * items, and the next one holds the host-registered items passed to applyMenuItems.
     */
    private val innerMenuItemsAdapter by lazy { createInnerMenuAdapter() }
    private val registerMenuItemsAdapter by lazy { createInnerMenuAdapter() }
    /**
     * Read once on first use and cached for the view's lifetime; it keys the debug manager and
     * every registered-menu IPC call.
     */
    private val appId: String by lazy { AppletHolder.AppRuntime.getFinAppInfo().appId }
    /**
     * A null avatar becomes an empty string, so the isBlank check in refreshHeader hides the
     * avatar view instead of loading nothing.
     */
    private val appAvatar: String by lazy { AppletHolder.AppRuntime.getFinAppInfo().appAvatar ?: "" }
    /**
     * End colour of the dimming background animation, which starts at 0 (fully transparent).
     */
    private val backgroundColor: Int by lazy { ContextCompat.getColor(context, R.color.color_99000000) }

    /**
     * Row margins handed to adjustMenuLayout; the larger one is given to whichever row is alone,
     * and in landscape that row is the one centred vertically.
     */
    private val dip20: Int by lazy { context.dipToPx(20) }
    private val dip40: Int by lazy { context.dipToPx(40) }

    /**
     * Assigned only by initAnimations, which is called from applyOrientation; showing before that
     * throws an uninitialized lateinit error.
     */
    private lateinit var showAnimation: Animation
    private lateinit var hideAnimation: Animation
    private lateinit var bgValueAnimator: ValueAnimator
    /**
     * Set true when a show or hide starts. The show listener clears it at animation end; the hide
     * listener clears it 100 ms after the end.
     */
    private var isAnimating = false

    private lateinit var svContent: ScrollView
    private lateinit var rlContent: RelativeLayout
    private lateinit var ivAvatar: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvAppType: TextView
    private lateinit var tvCancel: View
    private lateinit var dividerRegisterMenuItems: View
    private lateinit var rvRegisterMenuItems: RecyclerView
    private lateinit var rvInnerMenuItems: RecyclerView

    //设置是否展示转发，若不为空则不用通过applets.api的方式获取
    var showForwardMenu: Boolean? = null
        private set

    /**
     * Three states decide the forward item in buildMenuItems: true adds it normally, false still
     * adds it but marked isMiniProgramType = false, and null makes the view ask the page through
     * onShareAppMessage on every show.
     */
    fun setShowForwardMenuByAppletApi(showForwardMenu: Boolean?) {
        this.showForwardMenu = showForwardMenu
    }

    /**
     * Its isEnabled value picks the debug item's label when the menu is built, and is inverted
     * when that item is clicked.
     */
    private val appletDebugManager by lazy { AppletDebugManager(context, appId) }

    /**
     * Provides page web view id, url and path for forwarding, the onShareAppMessage check and
     * registered-item callbacks, and is told when the menu opens or closes.
     */
    private lateinit var moreMenuListener: MoreMenuListener

    /**
     * True only until the first show. That show first pushes the content off screen and waits 50
     * ms before animating; later shows animate at once.
     */
    private var translateOnShow = true

    init {
        // Only views and listeners are wired here; animations are created later by
        // applyOrientation.
        initViews()
    }

    private fun initViews() {
        // Visibility doubles as the open/closed state: toggleMenu treats anything other than
        // VISIBLE as closed.
        visibility = View.GONE

        // The ids below must exist in whatever view the inflation hook returns. The default hook
        // attaches the layout to this frame.
        val view = inflateContentView()

        val rlAboutApplet: RelativeLayout = view.findViewById(R.id.rlAboutApplet)
        // Tapping the about row goes through the overridable resetContentState, which by default
        // closes the menu and opens the about page.
        rlAboutApplet.setOnClickListener { resetContentState() }

        ivAvatar = view.findViewById(R.id.ivAvatar)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvAppType = view.findViewById(R.id.tvAppType)
        // Computed once at construction, so the label reflects the app type at that moment.
        updateAppTypeText()

        rvInnerMenuItems = view.findViewById(R.id.rvInnerMenuItems)
        // Both rows scroll horizontally, so a long list of items overflows sideways rather than
        // growing the panel.
        rvInnerMenuItems.layoutManager = LinearLayoutManager(rvInnerMenuItems.context, LinearLayoutManager.HORIZONTAL, false)
        rvInnerMenuItems.adapter = innerMenuItemsAdapter

        dividerRegisterMenuItems = view.findViewById(R.id.dividerRegisterMenuItems)
        rvRegisterMenuItems = view.findViewById(R.id.rvRegisterMenuItems)
        rvRegisterMenuItems.layoutManager = LinearLayoutManager(rvRegisterMenuItems.context, LinearLayoutManager.HORIZONTAL, false)
        rvRegisterMenuItems.adapter = registerMenuItemsAdapter

        tvCancel = view.findViewById(R.id.tvCancel)
        // The cancel button is only reachable while the menu is open, so this toggle hides it
        // (unless an animation is still running).
        tvCancel.setOnClickListener { toggleMenu() }

        svContent = view.findViewById(R.id.svContent)
        // Setting even a null listener makes the view clickable, so taps on the content are
        // consumed here and never reach this frame's own listener, which would close the menu.
        svContent.setOnClickListener(null) // 点击内容部分不需要响应点击事件

        rlContent = view.findViewById(R.id.rlContent)

        // Taps on the dimmed area outside the content reach this listener and close the menu.
        this.setOnClickListener { toggleMenu() }
    }

    private fun updateAppTypeText() {
        // A "release" app never shows the label. Other types show the localized type text, unless
        // it is null or blank, in which case the label is hidden and cleared.
        if ("release" == AppletHolder.AppRuntime.getFinAppInfo().appType) {
            tvAppType.visibility = View.GONE
            tvAppType.text = ""
        } else {
            val appTypeText = AppletHolder.AppRuntime.getFinAppInfo().getAppTypeText(context)
            if (appTypeText.isNullOrBlank()) {
                tvAppType.visibility = View.GONE
                tvAppType.text = ""
            } else {
                tvAppType.visibility = View.VISIBLE
                tvAppType.text = appTypeText
            }
        }
    }

    /**
     * 初始化动画
     */
    private fun initAnimations() {
        // Landscape animations are used only when the app is not in float mode; a floating app in
        // landscape uses the portrait ones.
        val isLand = getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE
                && !AppletHolder.AppRuntime.getFinAppConfig().isFloatModel

        val showAnimationResId = if (isLand) R.anim.fin_applet_more_menu_content_enter_land else R.anim.fin_applet_more_menu_content_enter
        showAnimation = AnimationUtils.loadAnimation(context, showAnimationResId)
        showAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animation?) {
                // Undoes the 10000 px offset applied by showMenu on the first show, so the content
                // returns to place just as the enter animation begins.
                svContent.translationY = 0F
            }
        })

        val hideAnimationResId = if (isLand) R.anim.fin_applet_more_menu_content_exit_land else R.anim.fin_applet_more_menu_content_exit
        hideAnimation = AnimationUtils.loadAnimation(context, hideAnimationResId)
        hideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // GONE marks the menu as closed for the next toggleMenu. The flag is cleared
                // later, so a tap arriving meanwhile is ignored.
                visibility = View.GONE
                postDelayed({ isAnimating = false }, 100L) // 避免动画还未执行完成就开始showAnimation动画
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })

        // ArgbEvaluator blends from transparent (0) to backgroundColor over 300 ms; hideMenu runs
        // it in reverse to fade back out. A new animator is created each time orientation is
        // applied.
        bgValueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), 0, backgroundColor)
        bgValueAnimator.addUpdateListener {
            setBackgroundColor(it.animatedValue as Int)
        }
        bgValueAnimator.duration = 300L
    }

    /**
     * updateComplete runs as soon as buildMenuItems returns. That can happen before the registered
     * items arrive and applyMenuItems fills the rows, so the show animation may start with the
     * previous content.
     */
    private fun refreshHeader(updateComplete: () -> Unit) {
        if (appAvatar.isBlank()) {
            ivAvatar.visibility = View.GONE
        } else {
            ivAvatar.visibility = View.VISIBLE
            AppletHolder.AppRuntime.loadAppAvatar(context, ivAvatar)
        }
        tvTitle.text = AppletHolder.AppRuntime.getFinAppInfo().appTitle ?: ""
        refreshMenuItems(getScreenOrientation(context))
        updateComplete()
    }

    private fun refreshMenuItems(screenOrientation: Int) {
        buildMenuItems(screenOrientation)
    }

    /**
     * Built-in order is setting, feedback, refresh, then debug, each appended, with forward
     * inserted at index 0. For example, with no hide flags, debug item off and showForwardMenu
     * true, the list is [forward, setting, feedback, refresh]. Each hide flag hides its item only
     * when explicitly true, so a null uiConfig shows them all.
     */
    private fun buildMenuItems(screenOrientation: Int) {
        val menuItems: MutableList<MoreMenuItem> = mutableListOf()

        // The closure captures this same mutable list, so the forward item inserted later on any
        // branch is included when the registered items are fetched and both rows are applied.
        val loadRegisteredMenuItems = {
            loadRegisteredMenuItems(screenOrientation, menuItems)
        }

        if (AppletHolder.AppRuntime.getFinAppConfig().uiConfig?.isHideSettingMenu != true) {
            val title = context.getString(R.string.fin_applet_more_menu_setting)
            menuItems.add(MoreMenuItem(R.id.fin_applet_more_menu_item_setting, R.drawable.fin_applet_more_menu_item_setting, title))
        }
        if (AppletHolder.AppRuntime.getFinAppConfig().uiConfig?.isHideFeedbackAndComplaints != true) {
            val title = context.getString(R.string.fin_applet_more_menu_feedback_and_complaint)
            menuItems.add(MoreMenuItem(R.id.fin_applet_more_menu_item_feedback_and_complaint, R.drawable.fin_applet_more_menu_item_feedback, title))
        }
        if (AppletHolder.AppRuntime.getFinAppConfig().uiConfig?.isHideRefreshMenu != true) {
            val title = context.getString(R.string.fin_applet_more_menu_refresh)
            menuItems.add(MoreMenuItem(R.id.fin_applet_more_menu_item_refresh, R.drawable.fin_applet_more_menu_item_refresh_normal, title))
        }
        // The debug item appears only when enableAppletDebug is explicitly false and the app type
        // is not "release"; a null setting leaves it out. It is added before the registered items
        // load, which may run at once below.
        if (AppletHolder.AppRuntime.getFinAppConfig().enableAppletDebug == false && "release" != AppletHolder.AppRuntime.getFinAppInfo().appType) {
            val title = if (appletDebugManager.isEnabled)
                context.getString(R.string.fin_applet_more_menu_applet_debug, "关闭")
            else
                context.getString(R.string.fin_applet_more_menu_applet_debug, "打开")
            menuItems.add(MoreMenuItem(R.id.fin_applet_more_menu_item_applet_debug, R.drawable.fin_applet_more_menu_item_debug, title))
        }
        if (AppletHolder.AppRuntime.getFinAppConfig().uiConfig?.isHideForwardMenu != true) {
            if (showForwardMenu == true) {
                val title = context.getString(R.string.fin_applet_more_menu_forward)
                // Inserting at 0 makes forward the first built-in item regardless of which others
                // are present.
                menuItems.add(0, MoreMenuItem(R.id.fin_applet_more_menu_item_forward, R.drawable.fin_applet_more_menu_item_forward, title))
                loadRegisteredMenuItems()
            } else if (showForwardMenu == false) {
                val title = context.getString(R.string.fin_applet_more_menu_forward)
                // False does not remove the forward item; it only marks it isMiniProgramType =
                // false.
                menuItems.add(0, MoreMenuItem(R.id.fin_applet_more_menu_item_forward, R.drawable.fin_applet_more_menu_item_forward, title, isMiniProgramType = false))
                loadRegisteredMenuItems()
            } else {
                //外部未设置，则通过applets.api方式获取
                (context as FinAppHomeActivity).subscribeHandler(
                    "onShareAppMessage",
                    "{\"isCheck\":true}",
                    moreMenuListener.getPageWebViewId(),
                    object : ValueCallback<String> {
                        // Only the exact string "true" yields the normal forward item. Null or any
                        // other reply adds the item with isMiniProgramType = false. Registered
                        // items are fetched only after the page answers.
                        override fun onReceiveValue(value: String?) {
                            if (value == "true") {
                                val title = context.getString(R.string.fin_applet_more_menu_forward)
                                menuItems.add(0, MoreMenuItem(R.id.fin_applet_more_menu_item_forward, R.drawable.fin_applet_more_menu_item_forward, title))
                            } else {
                                val title = context.getString(R.string.fin_applet_more_menu_forward)
                                menuItems.add(
                                    0,
                                    MoreMenuItem(
                                        R.id.fin_applet_more_menu_item_forward,
                                        R.drawable.fin_applet_more_menu_item_forward,
                                        title,
                                        isMiniProgramType = false
                                    )
                                )
                            }
                            loadRegisteredMenuItems()
                        }
                    })
            }
        } else {
            // When the config hides forwarding, the page is not asked and registered items are
            // fetched straight away.
            loadRegisteredMenuItems()
        }
    }

    private fun loadRegisteredMenuItems(screenOrientation: Int, menuItems: MutableList<MoreMenuItem>) {
        // Registered items are fetched first; applyMenuItems then receives both lists together.
        fetchRegisteredMenuItems {
            applyMenuItems(screenOrientation, menuItems, it)
        }
    }

    private fun fetchRegisteredMenuItems(menuItemsReceiver: (List<MoreMenuItem>) -> Unit) {
        // With no menu info, the host's list is used unfiltered; with menu info, items are
        // filtered by type and mini-program items are checked with the page.
        val menuInfo = AppletHolder.AppRuntime.getMenuInfo()
        FinAppTrace.d("MoreMenu", "getRegisteredMoreMenuItems menuInfo : $menuInfo")
        if (menuInfo == null) {
            fetchMenuItemsFromHost(menuItemsReceiver)
        } else {
            fetchMenuItemsFromMenuInfo(menuInfo, menuItemsReceiver)
        }
    }

    private fun fetchMenuItemsFromMenuInfo(menuInfo: MenuInfo, menuItemsReceiver: (List<MoreMenuItem>) -> Unit) {
        val menuInfoItems = menuInfo.list
        FinAppTrace.d("MoreMenu", "getRegisteredMoreMenuItemsOnMenuInfoExist menuInfoItems : $menuInfoItems")
        // A null or empty list in the menu info means no registered row, and the IPC call is
        // skipped entirely.
        if (menuInfoItems.isNullOrEmpty()) {
            menuItemsReceiver(emptyList())
        } else {
            (context as FinAppHomeActivity).invokeAidlServerApi("getRegisteredMoreMenuItems") {
                try {
                    getRegisteredMoreMenuItems(appId, object : IpcCallback() {
                        override fun onSuccess(result: String?) {
                            try {
                                val registeredMenuItems = getGSon().fromJson<List<MoreMenuItem>>(result, object : TypeToken<List<MoreMenuItem>>() {}.type)
                                FinAppTrace.d("MoreMenu", "registeredMenuItems : $registeredMenuItems")
                                if (registeredMenuItems.isNullOrEmpty()) {
                                    menuItemsReceiver(emptyList())
                                } else {
                                    val commonMenus = mutableListOf<MoreMenuItem>() // 通用
                                    // Only COMMON and ON_MINI_PROGRAM items are kept; items of any
                                    // other type are dropped. COMMON items come first, and
                                    // approved mini-program items are appended after them.
                                    registeredMenuItems.filter {
                                        it.type == MoreMenuType.COMMON
                                    }.toCollection(commonMenus)

                                    val miniProgramMenus = mutableListOf<MoreMenuItem>() // 小程序类型
                                    registeredMenuItems.filter {
                                        it.type == MoreMenuType.ON_MINI_PROGRAM
                                    }.toCollection(miniProgramMenus)

                                    val registeredMenuResult = { result: List<MoreMenuItem> ->
                                        menuItemsReceiver(result)
                                    }

                                    if (miniProgramMenus.isEmpty()) {
                                        registeredMenuResult(commonMenus)
                                    } else {
                                        // Only the ids of mini-program items are sent to the page,
                                        // which decides per id whether each is shown.
                                        val miniProgramMenuIds = ArrayList<String>(miniProgramMenus.size)
                                        miniProgramMenus.forEach {
                                            miniProgramMenuIds.add(it.id)
                                        }
                                        FinAppTrace.d("MoreMenu", "checkMenus params:$miniProgramMenuIds")
                                        // 小程序类型则通过回调接口判断是否显示
                                        MoreMenuHelper.checkMenus(
                                            context as FinAppHomeActivity, moreMenuListener.getPageWebViewId(), miniProgramMenuIds
                                        ) { result ->
                                            FinAppTrace.d("MoreMenu", "checkMenus result:$result")
                                            // Example: for mini items A and B, a result of
                                            // [{"menuId":"B","value":true},{"menuId":"A","value":false}]
                                            // appends only B. A missing value reads as false, and
                                            // an unknown menuId finds no item and is skipped.
                                            if (result.length() > 0) {
                                                for (i in 0 until result.length()) {
                                                    val obj = result.get(i) as JSONObject
                                                    val menuId = obj.optString("menuId")
                                                    val value = obj.optBoolean("value")
                                                    if (value) {
                                                        miniProgramMenus.find { menuItem -> menuItem.id == menuId }?.let { menuItem -> commonMenus.add(menuItem) }
                                                    }
                                                }
                                            }
                                            registeredMenuResult(commonMenus)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                menuItemsReceiver(emptyList())
                            }
                        }

                        override fun onFailure(errCode: Int, errMsg: String?) {
                            menuItemsReceiver(emptyList())
                        }

                        override fun onCancel() {
                            menuItemsReceiver(emptyList())
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    menuItemsReceiver(emptyList())
                }
            }
        }
    }

    /**
     * Unlike the menu-info path, this path applies no type filtering or page check. A null parse
     * result becomes an empty list.
     */
    private fun fetchMenuItemsFromHost(menuItemsReceiver: (List<MoreMenuItem>) -> Unit) {
        (context as FinAppHomeActivity).invokeAidlServerApi("getRegisteredMoreMenuItems") {
            try {
                getRegisteredMoreMenuItems(appId, object : IpcCallback() {
                    override fun onSuccess(result: String?) {
                        try {
                            val registeredMenuItems: List<MoreMenuItem>? = getGSon().fromJson(result, object :
                                TypeToken<List<MoreMenuItem>>() {}.type)
                            FinAppTrace.d("MoreMenu", "registeredMenuItems : $registeredMenuItems")
                            menuItemsReceiver(registeredMenuItems ?: emptyList())
                        } catch (e: Exception) {
                            e.printStackTrace()
                            menuItemsReceiver(emptyList())
                        }
                    }

                    override fun onFailure(errCode: Int, errMsg: String?) {
                        menuItemsReceiver(emptyList())
                    }

                    override fun onCancel() {
                        menuItemsReceiver(emptyList())
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                menuItemsReceiver(emptyList())
            }
        }
    }

    private fun applyMenuItems(screenOrientation: Int, menuItems: MutableList<MoreMenuItem>, registeredMenuItems: List<MoreMenuItem>) {
        // Posted to the UI thread because this is reached from IPC and page callbacks, and it
        // touches adapters and layout params.
        context.runOnUiThread {
            innerMenuItemsAdapter.setMenus(menuItems)
            registerMenuItemsAdapter.setMenus(registeredMenuItems)

            val rlpInnerMenuItems = rvInnerMenuItems.layoutParams as RelativeLayout.LayoutParams
            val rlpRegisterMenuItems = rvRegisterMenuItems.layoutParams as RelativeLayout.LayoutParams

            // Four cases. Built-in items only: inner row 40 dp, registered row GONE. Both empty:
            // registered row INVISIBLE with 40 dp, so it keeps its space and the panel keeps some
            // height. Registered only: inner row GONE, registered row 40 dp. Both present: 20 dp
            // each, with the divider shown between them.
            if (registeredMenuItems.isEmpty()) {
                dividerRegisterMenuItems.visibility = View.GONE
                if (menuItems.isNullOrEmpty()) {
                    rvInnerMenuItems.visibility = View.GONE
                    rvRegisterMenuItems.visibility = View.INVISIBLE
                    adjustMenuLayout(screenOrientation, rlpInnerMenuItems, dip20, rlpRegisterMenuItems, dip40)
                } else {
                    rvInnerMenuItems.visibility = View.VISIBLE
                    rvRegisterMenuItems.visibility = View.GONE
                    adjustMenuLayout(screenOrientation, rlpInnerMenuItems, dip40, rlpRegisterMenuItems, dip20)
                }
            } else {
                rvRegisterMenuItems.visibility = View.VISIBLE
                if (menuItems.isNullOrEmpty()) {
                    rvInnerMenuItems.visibility = View.GONE
                    dividerRegisterMenuItems.visibility = View.GONE
                    adjustMenuLayout(screenOrientation, rlpInnerMenuItems, dip20, rlpRegisterMenuItems, dip40)
                } else {
                    rvInnerMenuItems.visibility = View.VISIBLE
                    dividerRegisterMenuItems.visibility = View.VISIBLE
                    adjustMenuLayout(screenOrientation, rlpInnerMenuItems, dip20, rlpRegisterMenuItems, dip20)
                }
            }
        }
    }

    /**
     * Used for both rows. The click callback holds this view only weakly, so an adapter outliving
     * the view cannot keep it in memory.
     */
    protected open fun createInnerMenuAdapter(): MoreMenuAdapter {
        return MoreMenuAdapter(context, MenuItemClickCallback(this))
    }

    private fun handleMenuItemClick(clickedMenuItem: MoreMenuItem) {
        // The menu is closed before any action runs, whatever item was tapped.
        toggleMenu()
        val finAppInfo = (context as FinAppHomeActivity).mFinAppInfo
        // Built-in items carry the string form of their R.id value as id, so they match here. Any
        // id not listed falls through to the registered-item handling.
        when (clickedMenuItem.id) {
            R.id.fin_applet_more_menu_item_forward.toString() -> {
                MoreMenuHelper.invokeForwardMenuAction(
                    context as FinAppHomeActivity,
                    moreMenuListener.getPagePath() ?: "",
                    moreMenuListener.getPageWebViewId(),
                    moreMenuListener.getPageUrl()
                )
            }
            R.id.fin_applet_more_menu_item_back_to_home.toString() -> {
                (context as FinAppHomeActivity).finAppletContainer.backToHome()
            }
            R.id.fin_applet_more_menu_item_refresh.toString() -> {
                MoreMenuHelper.restartApplet(context as FinAppHomeActivity)
            }
            R.id.fin_applet_more_menu_item_feedback_and_complaint.toString() -> {
                MoreMenuHelper.goToFeedbackPage(context as FinAppHomeActivity)
            }
            R.id.fin_applet_more_menu_item_setting.toString() -> {
                MoreMenuHelper.goToSettingPage(context)
            }
            R.id.fin_applet_more_menu_item_applet_debug.toString() -> {
                // Sets debugging to the opposite of the current state, matching the label chosen
                // in buildMenuItems.
                MoreMenuHelper.setEnableAppletDebug(context as FinAppHomeActivity, !appletDebugManager.isEnabled)
            }
            else -> {
                // COMMON items are reported to the host over IPC with an app info JSON, and the
                // result is ignored. Every other type, including ON_MINI_PROGRAM, is handed to the
                // page through MoreMenuHelper.
                when (clickedMenuItem.type) {
                    MoreMenuType.COMMON -> {
                        (context as FinAppHomeActivity).invokeAidlServerApi("onRegisteredMoreMenuItemClicked") {
                            try {
                                // Payload keys are appTitle, appAvatar, appId, appType, userId,
                                // cryptInfo and wechatLoginInfo. The last is an empty object when
                                // no login info exists, otherwise phoneUrl, profileUrl and
                                // wechatOriginId.
                                val clickMaterial = JSONObject().apply {
                                    put("appTitle", finAppInfo.appTitle)
                                    put("appAvatar", finAppInfo.appAvatar)
                                    put("appId", finAppInfo.appId)
                                    put("appType", finAppInfo.appType)
                                    put("userId", finAppInfo.userId)
                                    put("cryptInfo", finAppInfo.cryptInfo)
                                    put("wechatLoginInfo", JSONObject().apply {
                                        if (finAppInfo.wechatLoginInfo != null) {
                                            put("phoneUrl", finAppInfo.wechatLoginInfo.phoneUrl)
                                            put("profileUrl", finAppInfo.wechatLoginInfo.profileUrl)
                                            put("wechatOriginId", finAppInfo.wechatLoginInfo.wechatOriginId)
                                        }
                                    })
                                }.toString()

                                onRegisteredMoreMenuItemClicked(appId, moreMenuListener.getPagePath(), clickedMenuItem.id, clickMaterial, null, object : IpcCallback() {
                                    override fun onSuccess(result: String?) {}

                                    override fun onFailure(errCode: Int, errMsg: String?) {}

                                    override fun onCancel() {}
                                })
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    else -> {
                        MoreMenuHelper.miniProgramTypeMenuItemClick(
                            context as FinAppHomeActivity,
                            clickedMenuItem.id,
                            moreMenuListener.getPagePath() ?: "",
                            moreMenuListener.getPageWebViewId(),
                            moreMenuListener.getPageUrl()
                        )
                    }
                }
            }
        }
    }

    private fun showMenu() {
        // Set before refreshing, so taps during the header and menu rebuild are also ignored until
        // the show animation ends.
        isAnimating = true
        refreshHeader {
            context.runOnUiThread {
                // Runs on the UI thread because refreshHeader's callback may arrive from a
                // callback thread.
                moreMenuListener.onMenuVisibilityChanged(true)
                if (translateOnShow) {
                    // 先将内容移出可见区域，延迟 50ms 后再开始显示动画
                    svContent.translationY = 10000F
                    // Made visible while still pushed off screen; the delayed start gives the
                    // layout time before the enter animation, whose start listener resets the
                    // offset.
                    visibility = View.VISIBLE
                    postDelayed({
                        svContent.startAnimation(showAnimation)
                        bgValueAnimator.start()
                    }, 50L)
                } else {
                    visibility = View.VISIBLE
                    svContent.startAnimation(showAnimation)
                    bgValueAnimator.start()
                }
                // Every later show skips the offset and delay.
                translateOnShow = false
            }
        }
    }

    private fun hideMenu() {
        // Only a visible menu is hidden. Because applyOrientation calls this directly, it bypasses
        // the isAnimating check in toggleMenu.
        if (visibility == View.VISIBLE) {
            isAnimating = true
            moreMenuListener.onMenuVisibilityChanged(false)
            svContent.startAnimation(hideAnimation)
            bgValueAnimator.reverse()
        }
    }

    /**
     * Override to supply another layout; it must contain every id looked up in initViews.
     */
    protected open fun inflateContentView(): View {
        return View.inflate(context, R.layout.fin_applet_more_menu, this)
    }

    /**
     * 点击 “关于小程序”
     */
    protected open fun resetContentState() {
        toggleMenu()
        MoreMenuHelper.goToAboutPage(context)
    }

    /**
     * Applies equal top and bottom margins to each row. In landscape, when not in float mode, the
     * row with the larger margin is centred vertically; with equal margins, or in portrait or
     * float mode, neither row is centred. Example: 40 dp inner and 20 dp registered in landscape
     * centres only the inner row.
     */
    protected open fun adjustMenuLayout(
            screenOrientation: Int,
            innerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
            mainMenuItemsMargin: Int,
            registerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
            registeredMenuItemsMargin: Int
    ) {
        innerMenuItemsLayoutParams.apply {
            topMargin = mainMenuItemsMargin
            bottomMargin = mainMenuItemsMargin
        }

        registerMenuItemsLayoutParams.apply {
            topMargin = registeredMenuItemsMargin
            bottomMargin = registeredMenuItemsMargin
        }

        val floatModel = AppletHolder.AppRuntime.getFinAppConfig().isFloatModel
        // 0 means no centring rule; it is only compared, never passed to addRule.
        val layoutCenterVertical = if (screenOrientation != Configuration.ORIENTATION_PORTRAIT && !floatModel) RelativeLayout.CENTER_VERTICAL else 0
        if (layoutCenterVertical == 0) {
            innerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            registerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
        } else {
            if (mainMenuItemsMargin < registeredMenuItemsMargin) {
                innerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
                registerMenuItemsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            } else if (mainMenuItemsMargin > registeredMenuItemsMargin) {
                innerMenuItemsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                registerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            } else {
                innerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
                registerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
    }

    /**
     * Must be called before the first toggleMenu or item click, since the lateinit listener is
     * read there.
     */
    fun setMoreMenuListener(moreMenuListener: MoreMenuListener) {
        this.moreMenuListener = moreMenuListener
    }

    /**
     * 设置更多弹窗的显示和隐藏
     */
    fun toggleMenu() {
        // Ignores taps until the running show or hide animation has finished, so the two cannot
        // overlap.
        if (isAnimating) {
            return
        }
        if (visibility != View.VISIBLE) {
            showMenu()
        } else {
            hideMenu()
        }
    }

    /**
     * 在方向改变的时候更新相关内容视图
     */
    fun applyOrientation(screenOrientation: Int) {
        // Hides any open menu first, then rebuilds the animations, because the enter/exit
        // resources depend on orientation and float mode.
        hideMenu()
        initAnimations()

        val svParams = svContent.layoutParams
        val rlParams = rlContent.layoutParams
        val rlInnerMenuParams = rvInnerMenuItems.layoutParams as RelativeLayout.LayoutParams

        val floatModel = AppletHolder.AppRuntime.getFinAppConfig().isFloatModel
        // Portrait or float mode gives a full-width sheet sized to its content. Landscape gives a
        // 310 dp wide panel as tall as getFloatAppScreenHeight.
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT || floatModel) {
            // 竖屏或者悬浮模式
            svParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            svParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            rlParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Only the inner row's centring is cleared here; landscape centring is set per row by
            // adjustMenuLayout when items are next applied.
            rlInnerMenuParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            svContent.layoutParams = svParams
            rlContent.layoutParams = rlParams
            rvInnerMenuItems.layoutParams = rlInnerMenuParams
            svContent.setBackgroundResource(getContentBackgroundResource())
        } else {
            // 横屏
            val contentHeight = getFloatAppScreenHeight(context as Activity)
            svParams.width = this.dipToPixels(310)
            svParams.height = contentHeight
            rlParams.height = contentHeight
            svContent.layoutParams = svParams
            rlContent.layoutParams = rlParams
            svContent.setBackgroundColor(getContentBackgroundColor())
        }

        // Runs for both branches, so the cancel button style always follows the current
        // orientation.
        setCancelBackground(screenOrientation)
    }

    @DrawableRes
    protected open fun getContentBackgroundResource(): Int {
        return R.drawable.fin_applet_shape_more_menu
    }

    @ColorInt
    protected open fun getContentBackgroundColor(): Int {
        return ContextCompat.getColor(context, R.color.fin_color_bg_more_menu_auto)
    }

    protected open fun setCancelBackground(screenOrientation: Int) {
        val floatModel = AppletHolder.AppRuntime.getFinAppConfig().isFloatModel
        // Uses the same landscape-without-float test as adjustMenuLayout to choose between the two
        // cancel selectors.
        if (screenOrientation != Configuration.ORIENTATION_PORTRAIT && !floatModel) {
            tvCancel.setBackgroundResource(R.drawable.fin_applet_selector_more_menu_cancel_txt_no_corner_bg)
        } else {
            tvCancel.setBackgroundResource(R.drawable.fin_applet_selector_more_menu_cancel_button_bg)
        }
    }

    /**
     * Implemented by the page host: supplies the current page's web view id, url and path, and is
     * told when the menu opens or closes.
     */
    interface MoreMenuListener {
        fun getPageWebViewId(): Int
        fun getPageUrl(): String?
        fun getPagePath(): String?
        fun onMenuVisibilityChanged(show: Boolean)
    }

    /**
     * Holds the view weakly, so if it has been collected a click is simply dropped.
     */
    private class MenuItemClickCallback(moreMenuView: MoreMenuView) : MoreMenuAdapter.MenuItemClickCallback {
        val weakReference = WeakReference(moreMenuView)
        override fun handleMenuItemClick(clickedMenuItem: MoreMenuItem) {
            val moreMenuView = weakReference.get()
            moreMenuView?.handleMenuItemClick(clickedMenuItem)
        }
    }

    companion object MoreMenuViewFactory {
        fun create(context: Context): MoreMenuView {
            val uiConfig = AppletHolder.AppRuntime.getFinAppConfig().uiConfig
            // Style 1 selects NormalMoreMenu. Style 0, any other value, or a null uiConfig falls
            // back to the base view.
            return when (uiConfig?.moreMenuStyle) {
                0 -> {
                    MoreMenuView(context)
                }
                1 -> {
                    NormalMoreMenu(context)
                }
                else -> {
                    MoreMenuView(context)
                }
            }
        }
    }
}
