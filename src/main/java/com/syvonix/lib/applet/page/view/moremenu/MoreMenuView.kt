/*
 * Builds the applet's "more" menu overlay: a dimmed full-size layer holding a header with avatar,
 * title and app-type label, a row of built-in items, and a row of host-registered items.
 * toggleMenu drives everything: showing runs updateHeader, then buildMenuItems, which may ask the
 * applet about forwarding through subscribeHandler, then fetchRegisteredMenuItems, which asks the
 * host over AIDL, and finally layoutMenuItems on the UI thread. Hiding plays the exit animation
 * and reverses the background fade, and the exit listener sets GONE. State is shared through the
 * isAnimating flag, the tri-state forward flag and the listener, which must be set before the menu
 * is shown or clicked. The hosting context must be a FinAppHomeActivity, because it is cast to one
 * throughout.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.RemoteException
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.debug.AppletDebugManager
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.getFloatScreenHeight
import com.syvonix.lib.applet.ext.screen.getScreenOrientation
import com.syvonix.lib.applet.ext.screen.newIntent
import com.syvonix.lib.applet.ext.screen.runOnUiThread
import com.syvonix.lib.applet.ext.screen.showToast
import com.syvonix.lib.applet.ipc.IApiCallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.uniplugins_mopsdk.R
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * Overlay view whose layout, adapter factory, margin rules, cancel background and about action can
 * be overridden by subclasses. The constructor runs initViews and initAnimations, so overrides are
 * invoked before a subclass's own properties are initialised.
 */
open class MoreMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Chooses the concrete view from the configured moreMenuStyle. Only a value of exactly 1
         * yields MoreMenuNormalView; a null uiConfig, a null style or any other number falls back
         * to this base class.
         */
        fun create(context: Context): MoreMenuView {
            val style = FinAppDataSource.getFinAppConfig().uiConfig?.moreMenuStyle
            return if (1 == style) MoreMenuNormalView(context)
            else MoreMenuView(context)
        }
    }

    /**
     * Created on first access, which happens inside initViews during construction. Clicks on its
     * items are routed to onMenuItemClicked.
     */
    private val innerMenuItemsAdapter: MoreMenuAdapter by lazy { createInnerMenuItemsAdapter() }
    /**
     * Built by the same factory as the inner adapter, so overriding createInnerMenuItemsAdapter
     * changes both rows.
     */
    private val registerMenuItemsAdapter: MoreMenuAdapter by lazy { createInnerMenuItemsAdapter() }
    /**
     * Falls back to an empty string when the app info has no id. It is passed to every AIDL call
     * and to the debug manager.
     */
    private val appId: String by lazy { FinAppDataSource.getFinAppInfo().appId ?: "" }
    private val appAvatar: String by lazy { FinAppDataSource.getFinAppInfo().appAvatar ?: "" }
    /**
     * End colour of the background fade. The animator interpolates from 0, which is fully
     * transparent, to this colour.
     */
    private val backgroundColor: Int by lazy { ContextCompat.getColor(context, R.color.color_99969696) }
    /**
     * Pixel margins that layoutMenuItems hands to adjustLayoutMargins; 20dp is the normal gap and
     * 40dp the larger one.
     */
    private val dip20: Int by lazy { dipToPixel(context, 20) }
    private val dip40: Int by lazy {
        dipToPixel(
            context,
            40
        )
    }
    /**
     * Created only when the debug item is built or clicked, and bound to appId as it stood at that
     * moment.
     */
    private val appletDebugManager: AppletDebugManager by lazy { AppletDebugManager(context, appId) }

    /**
     * Must be set through setMoreMenuListener before showing the menu. buildMenuItems, the
     * registered-item query and every click handler read it, and an unset value throws.
     */
    private lateinit var moreMenuListener: MoreMenuListener
    private lateinit var showAnimation: Animation
    private lateinit var hideAnimation: Animation
    private lateinit var bgValueAnimator: ValueAnimator
    /**
     * True from the start to the end of either content animation. toggleMenu ignores calls while
     * it is set, so a show cannot interrupt a hide or the reverse.
     */
    private var isAnimating: Boolean = false

    private lateinit var svContent: ScrollView
    private lateinit var rlContent: RelativeLayout
    private lateinit var ivAvatar: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvAppType: TextView
    private lateinit var tvCancel: View
    private lateinit var dividerRegisterMenuItems: View

    private lateinit var rvRegisterMenuItems: RecyclerView
    private lateinit var rvInnerMenuItems: RecyclerView
    /**
     * Tri-state forward flag. True or false adds the forward item directly, with the false case
     * built with an extra false argument. Null makes every show ask the applet through
     * onShareAppMessage.
     */
    private var showForwardMenuByAppletApi: Boolean? = null

    /**
     * Views must exist before the animations are configured, and both run during construction.
     */
    init {
        initViews()
        initAnimations()
    }

    /**
     * Inflates into this FrameLayout, wires the header, the two horizontal rows and the cancel
     * button, and leaves the whole overlay GONE. toggleMenu relies on that state to treat the
     * first call as a show.
     */
    private fun initViews() {
        val view = inflateLayout()

        val rlAboutApplet = view.findViewById<RelativeLayout>(R.id.rlAboutApplet)
        rlAboutApplet.setOnClickListener { onAboutApplet() }
        ivAvatar = view.findViewById(R.id.ivAvatar)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvAppType = view.findViewById(R.id.tvAppType)
        // Runs only here, so the app-type label reflects the app info as it was at construction.
        updateAppTypeView()

        rvInnerMenuItems = view.findViewById(R.id.rvInnerMenuItems)
        rvInnerMenuItems.layoutManager = LinearLayoutManager(rvInnerMenuItems.context, LinearLayoutManager.HORIZONTAL, false)
        rvInnerMenuItems.adapter = innerMenuItemsAdapter

        dividerRegisterMenuItems = view.findViewById(R.id.dividerRegisterMenuItems)
        rvRegisterMenuItems = view.findViewById(R.id.rvRegisterMenuItems)
        rvRegisterMenuItems.layoutManager = LinearLayoutManager(rvRegisterMenuItems.context, LinearLayoutManager.HORIZONTAL, false)
        rvRegisterMenuItems.adapter = registerMenuItemsAdapter

        tvCancel = view.findViewById(R.id.tvCancel)
        tvCancel.setOnClickListener { toggleMenu() }
        svContent = view.findViewById(R.id.svContent)
        // Setting even a null listener makes the scroll view clickable. It then consumes taps on
        // the content, so they do not reach the root listener below and close the menu.
        svContent.setOnClickListener(null)
        rlContent = view.findViewById(R.id.rlContent)
        // A tap on the dimmed area outside the content reaches this listener and toggles; while
        // the menu is open, that hides it.
        setOnClickListener { toggleMenu() }
        visibility = View.GONE
    }

    /**
     * For the "release" type the label is always hidden. For any other type the localized type
     * text is shown, unless it is null or blank, in which case the label is hidden and cleared.
     */
    private fun updateAppTypeView() {
        if (FinAppDataSource.getFinAppInfo().appType == "release") {
            tvAppType.visibility = View.GONE
            tvAppType.text = ""
        } else {
            val appTypeText = FinAppDataSource.getFinAppInfo().getAppTypeText(context)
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
     * Starts the about screen with no extra arguments, in the current context's task.
     */
    private fun openAboutApplet() {
        context.startActivity(
            newIntent(context, AboutAppletActivity::class.java, emptyArray())
        )
    }

    /**
     * Loads the landscape enter and exit animations only when the screen is landscape and the
     * float model is off. The float model always uses the portrait pair. Because
     * onOrientationChanged calls this again, the animations and the background animator are
     * rebuilt each time with fresh listeners.
     */
    private fun initAnimations() {
        val screenOrientation = getScreenOrientation(context)
        val isFloatModel = FinAppDataSource.getFinAppConfig().isFloatModel
        val animIdShow: Int
        val animIdHide: Int
        if (Configuration.ORIENTATION_LANDSCAPE == screenOrientation && !isFloatModel) {
            animIdShow = R.anim.fin_applet_more_menu_content_enter_land
            animIdHide = R.anim.fin_applet_more_menu_content_exit_land
        } else {
            animIdShow = R.anim.fin_applet_more_menu_content_enter
            animIdHide = R.anim.fin_applet_more_menu_content_exit
        }
        showAnimation = AnimationUtils.loadAnimation(context, animIdShow)
        showAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            // Ending the show animation only clears the flag; visibility was already set to
            // VISIBLE before it started.
            override fun onAnimationEnd(animation: Animation?) {
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animation?) {
                isAnimating = true
            }
        })
        hideAnimation = AnimationUtils.loadAnimation(context, animIdHide)
        hideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            // Ending the hide animation is the only place the overlay returns to GONE. A hide that
            // never finishes would leave it visible.
            override fun onAnimationEnd(animation: Animation?) {
                visibility = View.GONE
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animation?) {
                isAnimating = true
            }
        })

        // ArgbEvaluator blends each channel between 0 and backgroundColor over 300 ms. For
        // example, halfway through, alpha is about half of the target's alpha. reverse() in
        // hideMenu plays the same path back to transparent.
        bgValueAnimator =
            ValueAnimator.ofObject(ArgbEvaluator(), 0, backgroundColor)
        bgValueAnimator.addUpdateListener { animator ->
            setBackgroundColor(animator.animatedValue as Int)
        }
        bgValueAnimator.duration = 300
    }

    /**
     * Shows the avatar only when appAvatar is non-blank, sets the title and starts the item
     * rebuild. onDone runs as soon as refreshMenuItems returns, while the item lists can still be
     * arriving through callbacks, so the menu may appear before its rows are filled.
     */
    private fun updateHeader(onDone: () -> Unit) {
        if (appAvatar.isBlank()) {
            ivAvatar.visibility = View.GONE
        } else {
            ivAvatar.visibility = View.VISIBLE
            FinAppDataSource.loadAppAvatar(context, ivAvatar)
        }
        tvTitle.text = FinAppDataSource.getFinAppInfo().appTitle ?: ""
        val screenOrientation = getScreenOrientation(context)
        refreshMenuItems(screenOrientation)
        onDone()
    }

    private fun refreshMenuItems(screenOrientation: Int) {
        buildMenuItems(screenOrientation)
    }

    /**
     * Collects built-in items in a fixed order (setting, feedback, debug), then inserts forward at
     * index 0 unless it is hidden. For example, with no hide flags, a non-release app,
     * enableAppletDebug not true and the forward flag true, the result is [forward, setting,
     * feedback, debug]. The callback then hands the list on to the registered-item fetch.
     */
    private fun buildMenuItems(screenOrientation: Int) {
        val menuItems = ArrayList<MoreMenuItem>()
        val callback = { items: List<MoreMenuItem> ->
            // 显示三方和宿主菜单
            showMenuItems(screenOrientation, items)
        }
        // The comparison with != true means a missing uiConfig or a null flag keeps the item
        // visible.
        if (FinAppDataSource.getFinAppConfig().uiConfig?.isHideSettingMenu != true) {
            val id = R.id.fin_applet_more_menu_item_setting
            val icon = R.drawable.fin_applet_more_menu_item_setting
            val title = context.getString(R.string.fin_applet_more_menu_setting)
            menuItems.add(MoreMenuItem(id, icon, title))
        }
        if (FinAppDataSource.getFinAppConfig().uiConfig?.isHideFeedbackAndComplaints != true) {
            val id = R.id.fin_applet_more_menu_item_feedback_and_complaint
            val icon = R.drawable.fin_applet_more_menu_item_feedback
            val title = context.getString(R.string.fin_applet_more_menu_feedback_and_complaint)
            menuItems.add(MoreMenuItem(id, icon, title))
        }
        // The debug toggle appears only when enableAppletDebug is not true and the app type is not
        // "release". The word passed into the label's format string depends on whether debugging
        // is currently enabled.
        if (FinAppDataSource.getFinAppConfig().enableAppletDebug != true &&
            !TextUtils.equals(FinAppDataSource.getFinAppInfo().appType, "release")
        ) {
            val appletDebugText = if (appletDebugManager.isEnabled()) {
                context.getString(R.string.fin_applet_more_menu_applet_debug, "关闭")
            } else {
                context.getString(R.string.fin_applet_more_menu_applet_debug, "打开")
            }
            menuItems.add(
                MoreMenuItem(
                    R.id.fin_applet_more_menu_item_applet_debug,
                    R.drawable.fin_applet_more_menu_item_debug,
                    appletDebugText
                )
            )
        }
        // Four outcomes: hidden forward, forward from the true flag, forward with the extra false
        // argument from the false flag, or an asynchronous query to the applet when the flag is
        // null.
        if (FinAppDataSource.getFinAppConfig().uiConfig?.isHideForwardMenu == true) {
            // 不显示转发、返回主页 按钮
            callback(menuItems)
        } else if (showForwardMenuByAppletApi == true) {
            // 不显示 返回主页 按钮
            val title = context.getString(R.string.fin_applet_more_menu_forward)
            // Index 0 puts forward ahead of the items already collected.
            menuItems.add(
                0,
                MoreMenuItem(
                    R.id.fin_applet_more_menu_item_forward,
                    R.drawable.fin_applet_more_menu_item_forward,
                    title
                )
            )
            callback(menuItems)
        } else if (showForwardMenuByAppletApi == false) {
            // 不显示 返回主页 按钮
            val title = context.getString(R.string.fin_applet_more_menu_forward)
            menuItems.add(
                0,
                MoreMenuItem(
                    R.id.fin_applet_more_menu_item_forward,
                    R.drawable.fin_applet_more_menu_item_forward,
                    title,
                    false
                )
            )
            callback(menuItems)
        } else {
            (context as FinAppHomeActivity).subscribeHandler(
                "onShareAppMessage",
                """{"isCheck":true}""",
                moreMenuListener.getWebViewId(),
                ValueCallback { result: String? ->
                    // 不显示 返回主页 按钮
                    val title = context.getString(R.string.fin_applet_more_menu_forward)
                    // The applet's answer must equal the string "true" exactly. Null or any other
                    // text gives the variant built with the extra false argument. menuItems is
                    // captured, so the list continues only when this callback fires.
                    if (result == "true") {
                        // 显示转发按钮
                        menuItems.add(
                            0,
                            MoreMenuItem(
                                R.id.fin_applet_more_menu_item_forward,
                                R.drawable.fin_applet_more_menu_item_forward,
                                title
                            )
                        )
                    } else {
                        // 显示转发按钮
                        menuItems.add(
                            0,
                            MoreMenuItem(
                                R.id.fin_applet_more_menu_item_forward,
                                R.drawable.fin_applet_more_menu_item_forward,
                                title,
                                false
                            )
                        )
                    }
                    callback(menuItems)
                })
        }
    }

    /**
     * Chains the built-in list with the registered list, so layout happens once both are known.
     */
    private fun showMenuItems(
        screenOrientation: Int,
        items: List<MoreMenuItem>
    ) {
        fetchRegisteredMenuItems { registeredMenuItems ->
            layoutMenuItems(
                screenOrientation,
                items,
                registeredMenuItems
            )
        }
    }

    /**
     * When no menu info is configured, the host's list is used as returned. Otherwise the host's
     * list is filtered and reordered by the menu info.
     */
    private fun fetchRegisteredMenuItems(function: (List<MoreMenuItem>) -> Unit) {
        val menuInfo = FinAppDataSource.getMenuInfo()
        FinAppTrace.d("MoreMenu", "getRegisteredMoreMenuItems menuInfo : $menuInfo")
        if (menuInfo == null) {
            fetchRegisteredMenuItemsFromHost(function)
        } else {
            fetchRegisteredMenuItemsFromMenuInfo(menuInfo, function)
        }
    }

    private fun fetchRegisteredMenuItemsFromMenuInfo(
        menuInfo: MenuInfo,
        function: (List<MoreMenuItem>) -> Unit
    ) {
        val menuInfoItems = menuInfo.list
        FinAppTrace.d(
            "MoreMenu",
            "getRegisteredMoreMenuItemsOnMenuInfoExist menuInfoItems : $menuInfoItems"
        )
        // An empty or null configured list means no registered items at all, and the host is not
        // contacted.
        if (menuInfoItems.isNullOrEmpty()) {
            function(emptyList())
        } else {
            (context as FinAppHomeActivity).invokeAidlServerApi(
                "getRegisteredMoreMenuItems",
                {
                    try {
                        // The failure paths (a parse error, onError, onCancel or a thrown call)
                        // each report an empty list, so layout still runs with no registered row.
                        it.getRegisteredMoreMenuItems(appId, object : IApiCallback.ApiCallbackStub() {
                            override fun onResult(str: String?) {
                                try {
                                    // Keeps the menu info order and applies its names and images
                                    val applyMenuInfo = { tempMenuItems: List<MoreMenuItem> ->
                                        val menuItems = arrayListOf<MoreMenuItem>()
                                        for (i in menuInfoItems.indices) {
                                            // Iterating the configured list, not the host's, is
                                            // what sets the final order. Host items absent from
                                            // the configured list are dropped, and configured ids
                                            // the host did not return are skipped. For example,
                                            // configured [B, A] with host [A, B, C] gives [B, A].
                                            val item = menuInfoItems[i]
                                            if (item != null) {
                                                tempMenuItems.find { it.id == item.id }?.let {
                                                    // The configured name replaces the host title unless
                                                    // it is null or blank, and the configured image is
                                                    // used, or an empty string. id, icon, type and
                                                    // isEnable come from the host item.
                                                    menuItems.add(
                                                        MoreMenuItem(
                                                            it.id,
                                                            if (item.name.isNullOrBlank()) {
                                                                it.title
                                                            } else {
                                                                item.name
                                                            },
                                                            item.image ?: "",
                                                            it.icon,
                                                            it.type,
                                                            it.isEnable
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                        function(menuItems)
                                    }
                                    // Parses the host's JSON into items; a null string or one that
                                    // is not valid JSON ends in the catch below with an empty
                                    // list.
                                    val registeredMenuItems =
                                        getGSon().fromJson<List<MoreMenuItem>>(
                                            str,
                                            object : TypeToken<List<MoreMenuItem>>() {}.type
                                        )
                                    FinAppTrace.d("MoreMenu", "registeredMenuItems : $registeredMenuItems")
                                    // Nothing registered means nothing to filter, so an empty list
                                    // is reported directly.
                                    if (registeredMenuItems.isNullOrEmpty()) {
                                        function(emptyList())
                                        return
                                    }
                                    val commonMenuItems = ArrayList<MoreMenuItem>()
                                    // COMMON items are always kept. ON_MINI_PROGRAM items are kept
                                    // only if the applet confirms them below.
                                    commonMenuItems.addAll(registeredMenuItems.filter { it.type == MoreMenuType.COMMON })
                                    val miniProgramMenuItems =
                                        registeredMenuItems.filter { it.type == MoreMenuType.ON_MINI_PROGRAM }
                                    // With no applet-dependent items there is nothing to ask, so
                                    // the menu info is applied to the COMMON items right away.
                                    if (miniProgramMenuItems.isEmpty()) {
                                        applyMenuInfo(commonMenuItems)
                                        return
                                    }
                                    // Sends the ids of the applet-dependent items, for example
                                    // {"menuIds":["a","b"]}.
                                    val params = JSONObject().put(
                                        "menuIds",
                                        JSONArray(miniProgramMenuItems.map { it.id })
                                    )
                                    FinAppTrace.d("MoreMenu", "params : $params")
                                    // Asks the applet which of its menu items are to be shown
                                    (context as FinAppHomeActivity).subscribeHandler(
                                        "onMenuButtonList",
                                        params.toString(),
                                        moreMenuListener.getWebViewId(),
                                        ValueCallback<String> { result ->
                                            FinAppTrace.d("MoreMenu", "s : $result")
                                            try {
                                                // Expects a JSON array of objects carrying menuId
                                                // and value. Only entries whose value is true add
                                                // the matching item, appended after the COMMON ones;
                                                // applyMenuInfo then reorders everything by the
                                                // configured list.
                                                val array = JSONArray(result)
                                                if (array.length() > 0) {
                                                    for (i in 0 until array.length()) {
                                                        // A non-object entry throws here, which stops
                                                        // processing the remaining entries. The finally
                                                        // block still shows whatever was confirmed up to
                                                        // that point.
                                                        val jsonObject = array.get(i) as JSONObject
                                                        jsonObject.optString("eventName")
                                                        val menuId = jsonObject.optString("menuId")
                                                        if (jsonObject.optBoolean("value")) {
                                                            miniProgramMenuItems.find { it.id == menuId }
                                                                ?.let { commonMenuItems.add(it) }
                                                        }
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            } finally {
                                                // Runs whether the answer parsed or not, so the
                                                // COMMON items are shown even when the applet's
                                                // reply is malformed.
                                                applyMenuInfo(commonMenuItems)
                                            }
                                        })
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    function(emptyList())
                                }
                            }

                            // Host errors and cancellation both leave the registered row empty
                            // instead of blocking the menu.
                            override fun onError(errCode: Int, message: String?) {
                                function(emptyList())
                            }

                            override fun onCancel() {
                                function(emptyList())
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                        function(emptyList())
                    }
                }
            )
        }
    }

    /**
     * Without menu info, every item the host returns is shown, including ON_MINI_PROGRAM ones,
     * without asking the applet.
     */
    private fun fetchRegisteredMenuItemsFromHost(function: (List<MoreMenuItem>) -> Unit) {
        (context as FinAppHomeActivity).invokeAidlServerApi(
            "getRegisteredMoreMenuItems",
            {
                try {
                    it.getRegisteredMoreMenuItems(
                        appId,
                        object : IApiCallback.ApiCallbackStub() {
                            override fun onResult(str: String?) {
                                try {
                                    val registeredMenuItems =
                                        getGSon().fromJson<List<MoreMenuItem>>(
                                            str,
                                            object : TypeToken<List<MoreMenuItem>>() {}.type
                                        )
                                    FinAppTrace.d("MoreMenu", "registeredMenuItems : $registeredMenuItems")
                                    // A JSON "null" parses to null and is turned into an empty
                                    // list.
                                    function(registeredMenuItems ?: emptyList())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    function(emptyList())
                                }
                            }

                            override fun onError(errCode: Int, message: String?) {
                                function(emptyList())
                            }

                            override fun onCancel() {
                                function(emptyList())
                            }
                        })
                } catch (e: Exception) {
                    e.printStackTrace()
                    function(emptyList())
                }
            }
        )
    }

    /**
     * The lists arrive through IPC and script callbacks, so the view changes are posted to the UI
     * thread. Four cases set row visibility and margins; the divider shows only when both rows
     * have items.
     */
    private fun layoutMenuItems(
        screenOrientation: Int,
        innerMenuItems: List<MoreMenuItem>,
        registeredMenuItems: List<MoreMenuItem>
    ) {
        context.runOnUiThread {
            innerMenuItemsAdapter.updateMenus(innerMenuItems)
            registerMenuItemsAdapter.updateMenus(registeredMenuItems)
            val innerMenuItemsLayoutParams =
                rvInnerMenuItems.layoutParams as RelativeLayout.LayoutParams
            val registerMenuItemsLayoutParams =
                rvRegisterMenuItems.layoutParams as RelativeLayout.LayoutParams
            // With no registered items, the divider is hidden in both sub-cases.
            if (registeredMenuItems.isEmpty()) {
                // registeredMenuItems 为空，不显示 rvRegisterMenuItems
                dividerRegisterMenuItems.visibility = View.GONE
                if (innerMenuItems.isEmpty()) {
                    // innerMenuItems 为空，不显示 rvInnerMenuItems
                    rvInnerMenuItems.visibility = View.GONE
                    // INVISIBLE, unlike GONE, keeps the row's space, so the panel keeps some
                    // height when both lists are empty. The margins are then 20dp for inner and
                    // 40dp for register.
                    rvRegisterMenuItems.visibility = View.INVISIBLE
                    adjustLayoutMargins(
                        screenOrientation,
                        innerMenuItemsLayoutParams,
                        dip20, registerMenuItemsLayoutParams, dip40
                    )
                } else {
                    // innerMenuItems 不为空，显示 rvInnerMenuItems
                    rvInnerMenuItems.visibility = View.VISIBLE
                    // Only the inner row is shown, given the larger 40dp gap, with the absent
                    // register row at 20dp.
                    rvRegisterMenuItems.visibility = View.GONE
                    adjustLayoutMargins(
                        screenOrientation,
                        innerMenuItemsLayoutParams,
                        dip40, registerMenuItemsLayoutParams, dip20
                    )
                }
            } else {
                // registeredMenuItems 不为空，显示 rvRegisterMenuItems
                rvRegisterMenuItems.visibility = View.VISIBLE
                if (innerMenuItems.isEmpty()) {
                    // innerMenuItems 为空，不显示 rvInnerMenuItems
                    rvInnerMenuItems.visibility = View.GONE
                    dividerRegisterMenuItems.visibility = View.GONE
                    // Only the registered row is shown; it gets 40dp while the hidden inner row
                    // gets 20dp.
                    adjustLayoutMargins(
                        screenOrientation, innerMenuItemsLayoutParams,
                        dip20, registerMenuItemsLayoutParams, dip40
                    )
                } else {
                    // innerMenuItems 不为空，显示 rvInnerMenuItems
                    rvInnerMenuItems.visibility = View.VISIBLE
                    dividerRegisterMenuItems.visibility = View.VISIBLE
                    // Both rows are shown with equal 20dp gaps. In landscape, equal margins mean
                    // neither row is centred vertically.
                    adjustLayoutMargins(
                        screenOrientation, innerMenuItemsLayoutParams,
                        dip20, registerMenuItemsLayoutParams, dip20
                    )
                }
            }
        }
    }

    /**
     * Closes the menu first, then dispatches on the item id. Built-in ids are compared as the
     * string form of their resource integers, because MoreMenuItem ids are strings.
     */
    private fun onMenuItemClicked(item: MoreMenuItem) {
        toggleMenu()
        val finAppHomeActivity = context as FinAppHomeActivity
        val finAppInfo = finAppHomeActivity.mFinAppInfo
        when (item.id) {
            // Forwarding uses the current page path, or an empty string, plus the web view id and
            // URL from the listener.
            R.id.fin_applet_more_menu_item_forward.toString() -> {
                MoreMenuHelper.invokeForwardMenuAction(
                    context as FinAppHomeActivity,
                    moreMenuListener.getMenuPath() ?: "",
                    moreMenuListener.getWebViewId(),
                    moreMenuListener.getWebViewUrl()
                )
            }

            R.id.fin_applet_more_menu_item_back_to_home.toString() -> {
                (context as FinAppHomeActivity).closeApplet()
            }

            R.id.fin_applet_more_menu_item_feedback_and_complaint.toString() -> {
                MoreMenuHelper.goToFeedbackPage(context as FinAppHomeActivity)
            }

            // Opens scope settings in the hosting activity's task without extras.
            R.id.fin_applet_more_menu_item_setting.toString() -> {
                context.startActivity(
                    Intent(context, AppletScopeSettingActivity::class.java)
                )
            }

            // Flips the persisted debug flag and toasts the new state. After 1500 ms it asks the
            // host to finish the running applet; a RemoteException there is only printed.
            R.id.fin_applet_more_menu_item_applet_debug.toString() -> {
                appletDebugManager.setEnabled(!appletDebugManager.isEnabled())
                if (appletDebugManager.isEnabled()) {
                    showToast(context, context.getString(R.string.fin_applet_debug_mode, "启用"))
                } else {
                    showToast(context, context.getString(R.string.fin_applet_debug_mode, "关闭"))
                }
                MainHandler.get().postDelayed({
                    (context as FinAppHomeActivity).invokeAidlServerApi(
                        "finishRunningApplet",
                        {
                            try {
                                it.finishRunningApplet(appId)
                            } catch (e: RemoteException) {
                                e.printStackTrace()
                            }
                        }
                    )
                }, 1500)
            }

            else -> {
                // 自定义的菜单
                if (item.type == MoreMenuType.COMMON) {
                    (context as FinAppHomeActivity).invokeAidlServerApi(
                        "onRegisteredMoreMenuItemClicked",
                        {
                            // COMMON items are reported to the host with the app details and the
                            // page path. The callback ignores the result, error and cancellation
                            // alike.
                            try {
                                val userInfo = JSONObject()
                                userInfo.put("appTitle", finAppInfo.appTitle)
                                userInfo.put("appAvatar", finAppInfo.appAvatar)
                                userInfo.put("appId", finAppInfo.appId)
                                userInfo.put("appType", finAppInfo.appType)
                                userInfo.put("userId", finAppInfo.userId)
                                userInfo.put("cryptInfo", finAppInfo.cryptInfo)
                                it.onRegisteredMoreMenuItemClicked(
                                    appId,
                                    moreMenuListener.getMenuPath(),
                                    item.id,
                                    userInfo.toString(),
                                    null,
                                    object : IApiCallback.ApiCallbackStub() {
                                        override fun onResult(result: String?) {}
                                        override fun onError(code: Int, message: String?) {}
                                        override fun onCancel() {}
                                    })
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    )
                } else {
                    // 兼容业务自定义的更多功能按钮
                    val userInfo = JSONObject()
                    // Items of any other type are announced to the applet through the same
                    // onMenuButtonList event used for the earlier query, but with a click payload
                    // and no callback.
                    userInfo.put("menuId", item.id)
                    userInfo.put("title", finAppInfo.appTitle ?: "")
                    userInfo.put("desc", finAppInfo.appDescription ?: "")
                    userInfo.put("imageUrl", finAppInfo.appThumbnail ?: "")
                    userInfo.put("path", moreMenuListener.getMenuPath() ?: "")
                    userInfo.put("from", "menu")
                    val webViewUrl = moreMenuListener.getWebViewUrl()
                    // Only http or https URLs are included; isNetworkUrl also rejects null, so a
                    // missing URL is simply left out.
                    if (URLUtil.isNetworkUrl(webViewUrl)) {
                        userInfo.put("webViewUrl", webViewUrl)
                    }
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onMenuButtonList",
                        userInfo.toString(),
                        moreMenuListener.getWebViewId(),
                        null
                    )
                }
            }
        }
    }

    /**
     * Ignored while an animation runs. Otherwise any non-VISIBLE state counts as closed, so
     * INVISIBLE also leads to a show.
     */
    fun toggleMenu() {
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
     * The overlay becomes visible only in updateHeader's completion, on the UI thread, just before
     * the content slides in and the background fades.
     */
    private fun showMenu() {
        updateHeader {
            context.runOnUiThread {
                visibility = View.VISIBLE
                svContent.startAnimation(showAnimation)
                bgValueAnimator.start()
            }
        }
    }

    /**
     * Visibility stays VISIBLE until the hide animation's end listener sets GONE. reverse() fades
     * the background from its current value back to transparent.
     */
    private fun hideMenu() {
        svContent.startAnimation(hideAnimation)
        bgValueAnimator.reverse()
    }

    /**
     * Used for both rows; overrides must return a new adapter on each call, because two separate
     * instances are expected.
     */
    protected open fun createInnerMenuItemsAdapter(): MoreMenuAdapter {
        return MoreMenuAdapter(context) { onMenuItemClicked(it) }
    }

    /**
     * Must inflate a layout attached to this view that contains every id looked up in initViews.
     */
    protected open fun inflateLayout(): View {
        return View.inflate(context, R.layout.fin_applet_more_menu, this)
    }

    // screenOrientation:
    // 屏幕方向
    // innerMenuItemsLayoutParams rvInnerMenuItems布局参数
    // topMarginInnerMenuItems rvInnerMenuItems top margin
    // registerMenuItemsLayoutParams rvRegisterMenuItems布局参数
    // topMarginRegisterMenuItems rvRegisterMenuItems top margin
    protected open fun adjustLayoutMargins(
        screenOrientation: Int,
        innerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
        topMarginInnerMenuItems: Int,
        registerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
        topMarginRegisterMenuItems: Int
    ) {
        // The same value is applied above and below each row, so a 40dp row has 40dp on both
        // sides.
        innerMenuItemsLayoutParams.topMargin = topMarginInnerMenuItems
        innerMenuItemsLayoutParams.bottomMargin = topMarginInnerMenuItems
        registerMenuItemsLayoutParams.topMargin = topMarginRegisterMenuItems
        registerMenuItemsLayoutParams.bottomMargin = topMarginRegisterMenuItems

        val isFloatModel = FinAppDataSource.getFinAppConfig().isFloatModel

        // In portrait or float mode, rows are never centred. In landscape, the row with the larger
        // margin is centred vertically and the other is not; for example inner 40 and register 20
        // centres the inner row, while equal margins centre neither.
        if (Configuration.ORIENTATION_PORTRAIT == screenOrientation || isFloatModel) {
            innerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            registerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
        } else {
            if (topMarginInnerMenuItems < topMarginRegisterMenuItems) {
                innerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
                registerMenuItemsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            } else if (topMarginInnerMenuItems > topMarginRegisterMenuItems) {
                innerMenuItemsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                registerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            } else {
                innerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
                registerMenuItemsLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
    }

    protected open fun onAboutApplet() {
        toggleMenu()
        openAboutApplet()
    }

    /**
     * Passing null makes every later show ask the applet whether forwarding is available.
     */
    fun setShowForwardMenuByAppletApi(showForwardMenuByAppletApi: Boolean?) {
        this.showForwardMenuByAppletApi = showForwardMenuByAppletApi
    }

    fun setMoreMenuListener(moreMenuListener: MoreMenuListener) {
        this.moreMenuListener = moreMenuListener
    }

    /**
     * Runs the hide animation whatever the current state, then reloads orientation-specific
     * animations and resizes the content.
     */
    fun onOrientationChanged(screenOrientation: Int) {
        hideMenu()
        initAnimations()

        val contentLayoutParams = svContent.layoutParams
        val rlContentLayoutParams = rlContent.layoutParams
        val layoutParams = rvInnerMenuItems.layoutParams as RelativeLayout.LayoutParams
        val isFloatModel = FinAppDataSource.getFinAppConfig().isFloatModel

        // Portrait or float mode gives a full-width panel that wraps its content and uses the
        // rounded shape background.
        if (Configuration.ORIENTATION_PORTRAIT == screenOrientation || isFloatModel) {
            contentLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            contentLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            rlContentLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            svContent.setBackgroundResource(R.drawable.fin_applet_shape_more_menu)
        } else {
            // Landscape gives a fixed 310dp-wide panel as tall as the screen, with a flat
            // background colour. Row centring is left to adjustLayoutMargins on the next show.
            val screenHeight = getFloatScreenHeight(context)
            contentLayoutParams.width = dipToPixel(this, 310)
            contentLayoutParams.height = screenHeight

            rlContentLayoutParams.height = screenHeight

            svContent.setBackgroundColor(ContextCompat.getColor(context, R.color.color_f5f6f6))
        }

        setCancelBackground(screenOrientation)
    }

    /**
     * Uses the item-icon selector in portrait or float mode and the no-corner cancel selector in
     * landscape.
     */
    protected open fun setCancelBackground(screenOrientation: Int) {
        val isFloatModel = FinAppDataSource.getFinAppConfig().isFloatModel

        if (Configuration.ORIENTATION_PORTRAIT == screenOrientation || isFloatModel) {
            tvCancel.setBackgroundResource(R.drawable.fin_applet_selector_more_menu_item_icon_bg)
        } else {
            tvCancel.setBackgroundResource(R.drawable.fin_applet_selector_more_menu_cancel_txt_no_corner_bg)
        }
    }

    /**
     * Supplies the current page's web view id, which routes script events, along with its URL and
     * path, used for forwarding and for click payloads.
     */
    interface MoreMenuListener {
        fun getWebViewId(): Int
        fun getWebViewUrl(): String?
        fun getMenuPath(): String?
    }
}
