/*
 * Builds and drives one applet page screen: a swipe-back container holding a shared navigation
 * bar, a more-menu, an optional tab bar, and either a single PageView or one PageView per tab item
 * inside the web layout. Routing entry points lead to openPage (posted through loadUrl) or to
 * switchToPage, which set currentPageCore and pagePath and reapply background, status bar,
 * navigation-bar layout and colors, and orientation for that path. Per-path title and color
 * overrides are kept in two maps and take precedence over AppConfig values whenever the bar is
 * rebuilt. Bridge calls from pages arrive through the PageCallback methods, and outgoing events
 * reach child pages by matching web-view ids. Tab switching only moves the tab highlight until a
 * flag is set one second after the first DOM-content-loaded event.
 */
package com.syvonix.lib.applet.pagecore;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvonix.lib.applet.api.WebApiManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.ext.screen.ScreenKt;
import com.syvonix.lib.applet.ext.screen.StatusBarUtils;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.console.VConsoleManager;
import com.syvonix.lib.applet.page.view.NavigationBarColor;
import com.syvonix.lib.applet.page.view.TabBar;
import com.syvonix.lib.applet.page.view.TabItemView;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuView;
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader;
import com.syvonix.lib.applet.page.view.refresh.RefreshHeader;
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.lib.applet.page.view.webview.FinUIWebView;
import com.syvonix.lib.applet.service.ServiceView;
import com.syvonix.lib.applet.utils.BitmapUtil;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.widget.swipeback.SwipeBackLayout;
import com.syvonix.lib.applet.widget.swipeback.SwipeBackListener;
import com.syvonix.uniplugins_mopsdk.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class AppletPageView extends SwipeBackLayout implements FinUIWebView.SwipeListener, TabBar.OnTabClickListener, PageView.PageCallback {

    /**
     * Lets the owner decide whether this view is the active page; the answer gates gesture
     * settings, the home button, the back button and console placement.
     */
    public interface ActivePageChecker {
        boolean isActive(AppletPageView pageCore);
    }

    private WebApiManager apiHandler;
    private ServiceView invokeHandler;
    private OnEventListener eventListener;
    private AppConfig appConfig;
    private FinAppConfig finAppConfig;
    private NavigationBar navigationBar;
    private TabBar tabBar;
    private FrameLayout coverLayout;
    private MoreMenuView moreMenu;
    private FrameLayout defaultNavBarLayout;
    private FrameLayout customNavBarLayout;
    private FrameLayout webLayout;
    /**
     * Page shown and targeted by most calls; createPageCore and switchToPage assign it, so after
     * tab setup it points at the last tab page created until a switch selects the right one.
     */
    private PageView currentPageCore;
    /**
     * Full path of the page being shown, query included; loadUrl, switchToPage and initViews write
     * it, and most styling and title lookups key on it.
     */
    private String pagePath;
    /**
     * Set once, from a task posted one second after the first DOM-content-loaded event; until then
     * tab clicks only move the highlight.
     */
    private boolean domContentLoaded;
    private ActivePageChecker pageChecker;
    /**
     * Kept so a new style animation can cancel the one still running before starting its own.
     */
    private ValueAnimator titleAnimator;
    //<PagePath, NavigationBarColor>
    private Map<String, NavigationBarColor> navBarStyles;
    /**
     * Titles set at run time, keyed by the path current when they were set; applyPageConfig
     * prefers them over the configured title text.
     */
    private Map<String, String> navBarTitles;

    /**
     * Stays null until setDialogMessage; showConfirmDialog does nothing while it is null, and
     * showing the dialog does not clear it.
     */
    private String dialogMessage = null;

    public boolean isCurrentPageReady() {
        // True only when a current page exists and its closeContainerIfShown call returns true;
        // that call runs as part of the check, not just as a query.
        return currentPageCore != null && currentPageCore.closeContainerIfShown();
    }

    public void suspendCurrentPage() {
        currentPageCore.pauseVideoPlayer();
    }

    public void resumeCurrentPage() {
        currentPageCore.resumeVideoPlayer();
    }

    public PageView getCurrentPageCore() {
        return currentPageCore;
    }

    /**
     * All collaborators are stored before initViews runs, because view setup already reads
     * appConfig, finAppConfig and the handlers while creating page views.
     */
    public AppletPageView(Context context, final String pagePath,
                          FinAppConfig config,
                          AppConfig appConf,
                          WebApiManager apiHandler,
                          ServiceView invokeHandler,
                          OnEventListener eventListener,
                          ActivePageChecker pageChecker) {
        super(context);
        this.finAppConfig = config;
        this.appConfig = appConf;
        this.apiHandler = apiHandler;
        this.invokeHandler = invokeHandler;
        this.eventListener = eventListener;
        this.pageChecker = pageChecker;
        this.navBarStyles = new HashMap<>();
        this.navBarTitles = new HashMap<>();

        initViews(context, pagePath);

        // While a page container is shown, a swipe-back gesture is consumed to hide that container
        // instead of swiping the whole page away.
        setSwipeBackInterceptCallback(new SwipeBackLayout.SwipeBackInterceptCallback() {
            @Override
            public boolean shouldIntercept() {
                return currentPageCore != null && currentPageCore.isPageContainerShown();
            }

            @Override
            public void onIntercept() {
                if (currentPageCore != null) {
                    currentPageCore.hideContainerFromBridge();
                }
            }
        });
    }

    private void initViews(Context context, String pagePath) {
        // Inflates the page layout into this view, so every later findViewById call searches the
        // inflated children.
        inflate(context, R.layout.fin_applet_page, this);

        customNavBarLayout = findViewById(R.id.custom_navigation_bar_layout);
        defaultNavBarLayout = findViewById(R.id.default_navigation_bar_layout);

        // Top margins for both navigation-bar holders are set once here from the current
        // orientation; refreshPageLayout recomputes them on later orientation changes.
        int orientation = ScreenKt.getScreenOrientation(context);
        updateCustomNavTopMargin(orientation);
        updateDefaultNavTopMargin(orientation);

        webLayout = findViewById(R.id.web_layout);
        webLayout.setClipChildren(false);
        webLayout.setClipToPadding(false);
        coverLayout = findViewById(R.id.fl_cover);

        navigationBar = new NavigationBar(context);
        // The more button starts hidden and only the close button follows config; applyPageConfig
        // and the DOM-content-loaded handler reveal the more button once the page has loaded.
        navigationBar.updateButtonVisibility(false, !appConfig.isHideNavigationBarCloseButton(pagePath));
        // The listener reads moreMenu at click time, which works because initMoreMenu creates the
        // menu later in this same method.
        navigationBar.onMoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreMenu.toggleMenu();
            }
        };

        // The close button assumes the context is a FinAppHomeActivity and closes the whole
        // applet, not just this page.
        navigationBar.onCloseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FinAppHomeActivity) getContext()).closeApplet();
            }
        };

        // Must be stored before page creation, since initSinglePage reads this field rather than
        // the parameter.
        this.pagePath = pagePath;

        // Runs before any page exists, so resolveNavigationStyle sees no current page and uses the
        // configured style unchanged.
        refreshNavigationBar(pagePath);

        if (isTabPage(pagePath)) {
            initTabBar(context, pagePath);
        } else {
            initSinglePage(context);
        }

        initMoreMenu();
        initSwipeBack();
    }

    /**
     * Creates one PageView per configured tab item, all stacked in the web layout; switchToPage
     * later shows one and hides the rest.
     */
    private void initTabBar(Context context, String pagePath) {
        tabBar = new TabBar(context, appConfig);
        tabBar.setTabBarListener(this);
        LinearLayout top = findViewById(R.id.top_layout);
        LinearLayout bottom = findViewById(R.id.bottom_layout);
        // With a top tab bar the bar sits under whichever navigation-bar holder matches the page's
        // style; otherwise it is placed in the bottom strip.
        if (appConfig.isTopTabBar()) {
            top.setVisibility(VISIBLE);
            bottom.setVisibility(GONE);
            top.addView(tabBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setTopLayout(pagePath);
        } else {
            top.setVisibility(GONE);
            bottom.setVisibility(VISIBLE);
            bottom.addView(tabBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        List<TabItemInfo> tabItemInfos = appConfig.getTabItemList();
        // A null tab list yields zero pages, leaving the web layout empty.
        int count = tabItemInfos == null ? 0 : tabItemInfos.size();
        for (int i = 0; i < count; i++) {
            TabItemInfo tabItemInfo = tabItemInfos.get(i);
            String tabPage = tabItemInfo == null ? null : tabItemInfo.pagePath;
            // The launch path is compared without its query; for launch path pages/home?id=3, the
            // tab pages/home matches and its page is created with pages/home?id=3 so the query
            // reaches that tab.
            String tabPath = Uri.parse(pagePath).getPath();
            if (tabPath.equals(tabPage)) {
                tabPage = pagePath;
            }

            PageView pageCore = createPageCore(context, tabPage);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webLayout.addView(pageCore, params);
        }
    }

    /**
     * Adds a RelativeLayout BELOW rule pointing at the default or the custom navigation-bar
     * holder, chosen from the resolved style of the given path.
     */
    private void setTopLayout(String pagePath) {
        LinearLayout top = findViewById(R.id.top_layout);
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) top.getLayoutParams();
        String navigationStyle = resolveNavigationStyle(pagePath);
        if ("default".equals(navigationStyle)) {
            topParams.addRule(RelativeLayout.BELOW, R.id.default_navigation_bar_layout);
        } else {
            topParams.addRule(RelativeLayout.BELOW, R.id.custom_navigation_bar_layout);
        }
    }

    private void initSinglePage(Context context) {
        webLayout = findViewById(R.id.web_layout);
        PageView pageCore = createPageCore(context, pagePath);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webLayout.addView(pageCore, params);
    }

    /**
     * Creating a page also makes it the current page, as a side effect callers rely on during
     * setup.
     */
    private PageView createPageCore(Context context, final String pagePath) {
        currentPageCore = new PageView(
                (FinAppHomeActivity) context,
                appConfig,
                invokeHandler,
                apiHandler,
                this,
                pagePath,
                eventListener,
                this,
                new HtmlWebLayout.PageCallback() {
                    @Override
                    public void onHistoryUpdated() {
                        refreshNavigationBackButton();
                    }

                    @Override
                    public void onReceivedTitle(@NotNull String title) {
                        // Whether the title is fixed is checked for the view's current path, while
                        // the tag test compares the current page's web view tag with the path this
                        // page was created for, so titles arriving from a page that is not current
                        // are dropped.
                        if (!appConfig.isNavigationBarTitleFixed(AppletPageView.this.pagePath)) {
                            Object tag = currentPageCore.getPageWebView().getTag();
                            if (tag.equals(pagePath)) {
                                navigationBar.setTitle(title);
                            }
                        }
                    }
                });
        return currentPageCore;
    }

    /**
     * Adds the more-menu to the bottom of the page layout and gives it read access to the current
     * web-view id, path, and the HTML web layout URL.
     */
    private void initMoreMenu() {
        moreMenu = MoreMenuView.Companion.create(getContext());
        RelativeLayout pageLayout = findViewById(R.id.page_layout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        pageLayout.addView(moreMenu, layoutParams);
        moreMenu.setMoreMenuListener(new MoreMenuView.MoreMenuListener() {
            @Override
            public int getWebViewId() {
                return AppletPageView.this.getWebViewId();
            }

            @Override
            public String getWebViewUrl() {
                String webViewUrl = null;
                if (currentPageCore != null) {
                    HtmlWebLayout htmlWebLayout = currentPageCore.getHtmlWebLayout();
                    // The HTML layout URL is reported only while that layout is visible; otherwise
                    // the menu gets null.
                    if (htmlWebLayout.getVisibility() == VISIBLE) {
                        webViewUrl = htmlWebLayout.getUrl();
                    }
                }
                return webViewUrl;
            }

            @Nullable
            @Override
            public String getMenuPath() {
                return getPagePath();
            }
        });
        updateMoreMenuStyle(ScreenKt.getScreenOrientation(getContext()));
    }

    /**
     * Makes the page layout the content moved by swipe-back; the listener added here is removed
     * again in onDetachedFromWindow.
     */
    private void initSwipeBack() {
        RelativeLayout pageLayout = findViewById(R.id.page_layout);
        setContentView(pageLayout);
        swipeBackListener = new SwipeBackListener(this);
        addSwipeListener(swipeBackListener);
    }

    private SwipeBackListener swipeBackListener;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FinAppTrace.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));
        // Hides any soft keyboard still bound to this view's window token as the page leaves the
        // window.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        removeSwipeListener(swipeBackListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FinAppTrace.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));
        // Only the active page resets its back button, applies the gesture setting from UI config
        // and takes over the shared console view.
        if (pageChecker.isActive(this)) {
            navigationBar.updateBackButton(false);
            boolean gestureEnable = true;
            FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
            if (uiConfig != null) {
                gestureEnable = !uiConfig.isDisableSlideCloseAppletGesture();
            }
            setEnableGesture(gestureEnable);

            // The console view is shared, so it is moved here from whichever page held it, below
            // the navigation bar, and told the navigation style.
            VConsoleManager visualConsole = ((FinAppHomeActivity) getContext()).finAppletContainer.getVConsoleManager();
            View consoleView = visualConsole.getContainerView();
            RelativeLayout pageLayout = findViewById(R.id.page_layout);
            if (consoleView.getParent() != pageLayout) {
                if (consoleView.getParent() != null) {
                    ((ViewGroup) consoleView.getParent()).removeView(consoleView);
                }
                // The console is told the style before being added below the default
                // navigation-bar holder.
                if (navigationBar.getNavigationStyle() != null) {
                    visualConsole.setNavigationStyle(navigationBar.getNavigationStyle());
                }
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.BELOW, R.id.default_navigation_bar_layout);
                pageLayout.addView(consoleView, lp);
            }
        }

    }

    public boolean hasDialogMessage() {
        return null != dialogMessage;
    }

    /**
     * Reapplies the whole navigation bar for a path: holder layout, text and button colors,
     * background, home button, back button, title and button visibility, in that order.
     */
    private void applyPageConfig(final String pagePath) {
        setNavigationBarLayout(pagePath);
        setNavigationBarTextStyle(pagePath);
        setNavigationBarBackgroundColor(pagePath);

        boolean hideBackHome = false;
        FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
        if (uiConfig != null) {
            hideBackHome = uiConfig.isHideBackHome();
        }
        // The home button is shown only for a default-style bar on a non-root page without a tab
        // bar, on the active page, and when UI config does not hide it; every other case clears
        // the navigation icon.
        if ("default".equals(resolveNavigationStyle(pagePath))
                && !appConfig.isRootPath(pagePath)
                && tabBar == null
                && pageChecker.isActive(this)
                && !hideBackHome) {
            @ColorInt int frontColor = getNavigationBarTextColor(pagePath);
            navigationBar.setHomeButtonStyle(getContext(), frontColor);
        } else {
            resetNavigationBar();
        }

        if (appConfig.isDisableNavigationBack(pagePath)) {
            navigationBar.updateBackButton(true);
        }

        // Runs after the disable-back check, so on the active page the last call made passes
        // false.
        if (pageChecker.isActive(this)) {
            navigationBar.updateBackButton(false);
        }

        String title = navBarTitles.get(pagePath);
        navigationBar.setTitle(title != null ? title : appConfig.getNavigationBarTitleText(pagePath));

        PageView pageCore = findPageByPath(pagePath);
        // The more button appears only after the page found by this path reports DOM content
        // loaded; the close button follows config in both branches.
        if (pageCore != null && pageCore.getPageWebView().isDomContentLoaded()) {
            navigationBar.updateButtonVisibility(!appConfig.isHideNavigationBarMoreButton(pagePath), !appConfig.isHideNavigationBarCloseButton(pagePath));
        } else {
            navigationBar.updateButtonVisibility(false, !appConfig.isHideNavigationBarCloseButton(pagePath));
        }
    }

    /**
     * Moves the single NavigationBar instance between the custom and default holders; it is
     * detached first because a view can have only one parent.
     */
    private void setNavigationBarLayout(String pagePath) {
        String navigationStyle = navigationBar.getNavigationStyle();
        String requestStyle = resolveNavigationStyle(pagePath);
        // Nothing changes when the bar already uses the requested style; an empty current style
        // always forces a rebuild.
        if (!TextUtils.isEmpty(navigationStyle) && navigationStyle.equals(requestStyle)) {
            return;
        }

        ViewParent viewParent = navigationBar.getParent();
        if (viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(navigationBar);
        }

        if ("custom".equals(requestStyle)) {
            navigationBar.setNavigationStyle("custom");
            customNavBarLayout.setVisibility(View.VISIBLE);
            defaultNavBarLayout.setVisibility(View.GONE);
            // A custom-style bar wraps its content and sits at the end edge, while the
            // default-style bar spans the full width.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            customNavBarLayout.addView(navigationBar, params);
        } else if ("default".equals(requestStyle)) {
            navigationBar.setNavigationStyle("default");
            customNavBarLayout.setVisibility(View.GONE);
            defaultNavBarLayout.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            defaultNavBarLayout.addView(navigationBar, params);
        } else {
            // Any style other than custom or default, null included, is treated as hide, which
            // leaves the bar detached and both holders gone.
            navigationBar.setNavigationStyle("hide");
            customNavBarLayout.setVisibility(View.GONE);
            defaultNavBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the parsed color to the current page and, when the refresh header is a View, to that
     * header too so the pull-down area matches.
     */
    public void setBackgroundColor(String color) {
        if (currentPageCore == null) {
            return;
        }
        currentPageCore.setBackgroundColor(ColorUtil.parseColor(color));
        RefreshHeader refreshHeader = currentPageCore.finRefreshLayout.getHeader();
        if (refreshHeader instanceof View) {
            ((View) refreshHeader).setBackgroundColor(ColorUtil.parseColor(color));
        }
    }

    public void setBackgroundTextStyle(String style) {
        if (currentPageCore == null) {
            return;
        }
        RefreshHeader refreshHeader = currentPageCore.finRefreshLayout.getHeader();
        // Only the default refresh header has a text view to recolor; other header types are left
        // as they are.
        if (refreshHeader instanceof DefaultRefreshHeader) {
            ((DefaultRefreshHeader) refreshHeader).getTextView()
                    .setTextColor(ColorUtil.parseColor(style));
        }
    }

    public void refreshNavigationBar(String pagePath) {
        applyStatusBarColors(pagePath, getNavigationBarTextColor(pagePath), getNavigationBarBackgroundColor(pagePath));
    }

    /**
     * Skipped unless the context is a FinAppHomeActivity and the applet is not in float mode.
     */
    public void applyStatusBarColors(String pagePath, @ColorInt int navBarTextColor, @ColorInt int navBarBgColor) {
        Context ctx = getContext();
        if (!(ctx instanceof FinAppHomeActivity)) {
            return;
        }
        if (finAppConfig.isFloatModel()) {
            return;
        }

        String navigationStyle = resolveNavigationStyle(pagePath);
        boolean isDefaultStyle = "default".equals(navigationStyle);
        FinAppHomeActivity activity = (FinAppHomeActivity) ctx;

        int orientation = ScreenKt.getScreenOrientation(activity);
        // Landscape always goes full screen; in portrait a default-style bar gets status bar
        // colors matching the bar, and any other style gets a transparent status bar.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏状态
            StatusBarUtils.switchToFullScreen(activity);
        } else if (isDefaultStyle) {
            StatusBarUtils.setStatusBarColor(activity, navBarTextColor, navBarBgColor);
        } else {
            StatusBarUtils.setStatusBarTransparent(activity, navBarBgColor);
        }
    }

    /**
     * Resolution order: a stored per-path override, then the configured text style, where black
     * and white become #000000 and #ffffff and any other string is parsed as given.
     */
    public int getNavigationBarTextColor(String pagePath) {
        // -2147483647 表示未设置颜色
        int frontColor = -2147483647;
        if (navBarStyles != null && navBarStyles.containsKey(pagePath)) {
            NavigationBarColor navigationBarColor = navBarStyles.get(pagePath);
            if (navigationBarColor != null) {
                frontColor = navigationBarColor.getFrontColor();
            }
        }
        // A stored override holding the unset sentinel also falls through to config, so that value
        // can never be kept as a real color.
        if (frontColor == -2147483647) {
            String textStyle = appConfig.getNavigationBarTextStyle(getContext(), pagePath);
            String textColor = textStyle;
            if ("black".equals(textStyle)) {
                textColor = "#000000";
            } else if ("white".equals(textStyle)) {
                textColor = "#ffffff";
            }
            frontColor = ColorUtil.parseColor(textColor);
        }
        return frontColor;
    }

    /**
     * Same order as the text color; config names are mapped so black gives #000000, while white or
     * any non-null value not starting with # gives #ffffff, so red becomes white and #336699 is
     * parsed as is.
     */
    public int getNavigationBarBackgroundColor(String pagePath) {
        // -2147483647 表示未设置颜色
        int backgroundColor = -2147483647;
        if (navBarStyles != null && navBarStyles.containsKey(pagePath)) {
            NavigationBarColor navigationBarColor = navBarStyles.get(pagePath);
            if (navigationBarColor != null) {
                backgroundColor = navigationBarColor.getBackgroundColor();
            }
        }
        if (backgroundColor == -2147483647) {
            String backgroundColorName = appConfig.getNavigationBarBackgroundColor(getContext(), pagePath);
            String bgColor = backgroundColorName;
            if ("black".equals(backgroundColorName)) {
                bgColor = "#000000";
            } else if ("white".equals(backgroundColorName) || backgroundColorName != null && !backgroundColorName.startsWith("#")) {
                bgColor = "#ffffff";
            }
            backgroundColor = ColorUtil.parseColor(bgColor);
        }
        return backgroundColor;
    }

    /**
     * A front color that ColorUtil.isDarkColor judges dark yields a white title with the light
     * button style; any other color yields a black title with the dark button style.
     */
    private void setNavigationBarTextStyle(String pagePath) {
        @ColorInt int frontColor = getNavigationBarTextColor(pagePath);
        if (ColorUtil.isDarkColor(frontColor)) {
            navigationBar.setTitleTextColor(ColorUtil.parseColor("#ffffffff"));
            navigationBar.setButtonStyle("light");
        } else {
            navigationBar.setTitleTextColor(ColorUtil.parseColor("#ff000000"));
            navigationBar.setButtonStyle("dark");
        }
    }

    private void setNavigationBarBackgroundColor(String pagePath) {
        @ColorInt int bgColor = getNavigationBarBackgroundColor(pagePath);
        navigationBar.setBackgroundColor(bgColor);
    }

    private void forwardPageEvent(PageView pageCore, String event, String params) {
        if (pageCore == null) {
            return;
        }

        pageCore.publishHtmlWebEvent(event, params);
    }

    /**
     * Sends to the service side through the event listener, tagged with the web-view id passed in.
     */
    private void notifyServiceSubscribe(String event, String params, int webViewId) {
        eventListener.notifyServiceSubscribeHandler(event, params, webViewId);
    }

    /**
     * Matching uses paths without queries, so pages/a?x=1 selects the page tagged pages/a; every
     * other page has its refresh finished and is hidden.
     */
    private void switchToPage(String pagePath, String openType) {
        String path = Uri.parse(pagePath).getPath();
        if (tabBar != null) {
            tabBar.selectTab(path);
        }
        if (appConfig.isTopTabBar()) {
            // Runs with the full path so the top tab bar is reattached under the holder that
            // matches the new page's style.
            setTopLayout(pagePath);
        }
        int count = webLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            // Every child of the web layout is assumed to be a PageView; adding any other view
            // type here would break these casts.
            PageView pageView = (PageView) webLayout.getChildAt(i);
            PageWebView pageWebView = pageView.getPageWebView();
            Object tag = pageWebView.getTag();
            if (tag != null && TextUtils.equals(path, Uri.parse(tag.toString()).getPath())) {
                pageView.setPreload(false);
                pageView.setVisibility(VISIBLE);
                currentPageCore = pageView;
                // A page that has never loaded goes through the posted loadUrl. An already loaded
                // one is reconfigured synchronously and gets onDomContentLoaded again so it can
                // react to the switch.
                if (TextUtils.isEmpty(pageWebView.getUrl())) {
                    loadUrl(pagePath, openType);
                } else {
                    this.pagePath = pagePath;
                    pageView.setOpenType(openType);
                    setBackgroundColor(appConfig.getBackgroundColor(getContext(), pagePath));
                    setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), pagePath));
                    refreshNavigationBar(pagePath);
                    applyPageConfig(pagePath);
                    setRequestedOrientation(pagePath);
                    pageView.onDomContentLoaded();
                }
            } else {
                pageView.finRefreshLayout.finishRefresh();
                pageView.setVisibility(GONE);
            }
        }
    }

    /**
     * Swipe-back is refused while the HTML web layout can still go back, so the gesture cannot
     * close the page over embedded history.
     */
    @Override
    public boolean canSwipeBack() {
        return super.canSwipeBack() && !canHtmlWebViewGoBack();
    }

    /**
     * A request to enable is narrowed by UI config only on the active page; inactive pages always
     * get true, and a request to disable always passes through.
     */
    @Override
    public void setEnableGesture(boolean enableGesture) {
        if (enableGesture) {
            if (pageChecker.isActive(this)) {
                boolean gestureEnable = true;
                FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
                if (uiConfig != null) {
                    gestureEnable = !uiConfig.isDisableSlideCloseAppletGesture();
                }
                super.setEnableGesture(gestureEnable);
            } else {
                super.setEnableGesture(true);
            }
        } else {
            super.setEnableGesture(false);
        }
    }

    public boolean isActivePage() {
        return pageChecker.isActive(this);
    }

    @Override
    public void onPublishCallback(@NotNull PageView pageCore, String event, String params, String viewIds) {
        PageWebView pageWebView = pageCore.getPageWebView();
        FinAppTrace.d("Page", String.format("view@%s publish(), event=%s, params=%s, viewIds=%s", getViewIdOf(pageWebView), event, params, viewIds));

        // Only the DOM-content-loaded event is acted on here; other published events are just
        // traced.
        if ("custom_event_DOMContentLoaded".equals(event)) {
            FinAppTrace.d("Page", "custom_event_DOMContentLoaded");
            // Visibility follows the config for this view's current path, not for the page that
            // sent the event.
            navigationBar.updateButtonVisibility(!appConfig.isHideNavigationBarMoreButton(pagePath), !appConfig.isHideNavigationBarCloseButton(pagePath));
            // Orientation for an appLaunch open waits until here, matching openPage, which skips
            // it for appLaunch.
            if ("appLaunch".equals(pageCore.getOpenType())) {
                setRequestedOrientation(pagePath);
            }
            // Each such event that arrives before the flag is set posts its own delayed task.
            if (!domContentLoaded) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        domContentLoaded = true;
                        // A tab tapped during the delay only moved the highlight, so once ready
                        // the page is switched to match it when it differs from the current path.
                        if (tabBar != null) {
                            TabItemView item = tabBar.getCurrentTabItemView();
                            if (item != null) {
                                String pagePath = item.getPagePath();
                                if (!TextUtils.equals(pagePath, Uri.parse(AppletPageView.this.pagePath).getPath())) {
                                    switchToTabPage(pagePath);
                                }
                            }
                        }
                    }
                }, 1000L);
            }
        }
    }

    public void sendToCurrentPage(String params, ICallback callback) {
        if (currentPageCore == null) {
            return;
        }
        currentPageCore.invokeNativeView(params, callback);
    }

    public void sendEventToPage(PageView pageCore, String event, String params) {
        if (pageCore == null) {
            return;
        }
        pageCore.subscribeHandler(event, params);
    }

    /**
     * Before the delayed flag is set a click only moves the highlight; afterwards the service gets
     * onTabItemTap with index, pagePath and text, sent with the id of the page still shown, and
     * then the switch happens.
     */
    @Override
    public void onTabClick(int index, TabItemInfo item) {
        if (item == null) {
            return;
        }
        String itemPath = item.pagePath;
        if (!domContentLoaded) {
            if (tabBar != null) {
                tabBar.selectTab(itemPath);
            }
            return;
        }
        String eventName = "onTabItemTap";
        final JSONObject eventParams = new JSONObject();
        try {
            eventParams.put("index", index);
            eventParams.put("pagePath", itemPath);
            eventParams.put("text", item.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyServiceSubscribe(eventName, eventParams.toString(), getWebViewId());
        switchToTabPage(itemPath);
    }

    @Override
    public void onInvokeCallback(@NotNull PageView pageCore, String event, String params, String callbackIds) {
        PageWebView pageWebView = pageCore.getPageWebView();
        FinAppTrace.d("Page", String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s", getViewIdOf(pageWebView), event, params, callbackIds));

        // Inserting an HTML web view reapplies colors and layout because resolveNavigationStyle
        // now turns a custom style into default; removing it only recomputes the holder.
        if ("insertHTMLWebView".equals(event)) {
            refreshNavigationBar(pagePath);
            applyPageConfig(pagePath);
        } else if ("removeHTMLWebView".equals(event)) {
            setNavigationBarLayout(pagePath);
        } else if ("enablePullDownRefresh".equals(event)) {
            enablePullDownRefresh(params);
        } else if ("disablePullDownRefresh".equals(event)) {
            disablePullDownRefresh(params);
        }
    }

    private void enablePullDownRefresh(String params) {
        forEachWebViewId(params, new Function0<Void>() {
            @Override
            public Void invoke() {
                enablePullDownCurrent();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer webViewId) {
                enablePullDownById(webViewId);
                return null;
            }
        });
    }

    private void enablePullDownCurrent() {
        PageView currentPage = currentPageCore;
        if (null == currentPage) {
            return;
        }
        currentPage.enablePullDownRefresh();
    }

    private void enablePullDownById(int webViewId) {
        PageView pageCore = findPageByViewId(webViewId);
        if (null == pageCore) {
            return;
        }
        pageCore.enablePullDownRefresh();
    }

    private void disablePullDownRefresh(String params) {
        forEachWebViewId(params, new Function0<Void>() {
            @Override
            public Void invoke() {
                disablePullDownCurrent();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer webViewId) {
                disablePullDownById(webViewId);
                return null;
            }
        });
    }

    private void disablePullDownCurrent() {
        PageView currentPage = currentPageCore;
        if (null == currentPage) {
            return;
        }
        currentPage.disablePullDownRefresh();
    }

    private void disablePullDownById(int webViewId) {
        PageView pageCore = findPageByViewId(webViewId);
        if (null == pageCore) {
            return;
        }
        pageCore.disablePullDownRefresh();
    }

    /**
     * Calls the fallback once when params are empty, not valid JSON, or lack a non-empty
     * webviewIds array; otherwise calls invoke for each entry, so {"webviewIds":[3,5]} gives calls
     * with 3 and 5.
     */
    private void forEachWebViewId(String params, Function0<Void> onWebViewIdsEmpty, Function1<Integer, Void> invoke) {
        if (TextUtils.isEmpty(params)) {
            onWebViewIdsEmpty.invoke();
            return;
        }
        try {
            JSONArray webViewIds = new JSONObject(params).optJSONArray("webviewIds");
            if (webViewIds == null) {
                onWebViewIdsEmpty.invoke();
                return;
            }
            int size = webViewIds.length();
            if (size < 1) {
                onWebViewIdsEmpty.invoke();
                return;
            }
            for (int i = 0; i < size; i++) {
                // A non-integer entry becomes -1, which only reaches a page if a web view actually
                // has that id.
                int id = webViewIds.optInt(i, -1);
                invoke.invoke(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onWebViewIdsEmpty.invoke();
        }
    }

    public void switchToTabPage(String pagePath) {
        switchToPage(pagePath, "switchTab");
    }

    /**
     * Answers false outright unless this view's current path is a tab page; otherwise true when a
     * child page matches the given path, query ignored.
     */
    public boolean isTabPageLoaded(String pagePath) {
        if (appConfig.isTabPage(this.pagePath)) {
            PageView pageCore = findPageByPath(pagePath);
            if (pageCore == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean hasPageWithViewId(int viewId) {
        PageView pageView = findPageByViewId(viewId);
        if (pageView == null) {
            return false;
        }
        return true;
    }

    /**
     * Delivers through the page's subscribeHandler; the inner break makes each page receive the
     * event at most once, even if its id is listed twice.
     */
    public void subscribeHandlerToPages(String event, String params, int[] viewIds) {
        FinAppTrace.d("Page", String.format("subscribeHandler('%s',%s)", event, params));
        if (viewIds == null || viewIds.length == 0) {
            return;
        }

        int count = webLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            PageView pageView = (PageView) webLayout.getChildAt(i);
            PageWebView pageWebView = pageView.getPageWebView();
            for (int viewId : viewIds) {
                if (viewId == pageWebView.getViewId()) {
                    sendEventToPage(pageView, event, params);
                    break;
                }
            }
        }
    }

    /**
     * Same id matching as subscribeHandlerToPages, but delivery goes to the page's HTML web event
     * publisher instead.
     */
    public void webSubscribeHandlerToPages(String event, String params, int[] viewIds) {
        FinAppTrace.d("Page", String.format("webSubscribeHandler('%s',%s)", event, params));
        if (viewIds == null || viewIds.length == 0) {
            return;
        }

        int count = webLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            PageView pageView = (PageView) webLayout.getChildAt(i);
            PageWebView pageWebView = pageView.getPageWebView();
            for (int viewId : viewIds) {
                if (viewId == pageWebView.getViewId()) {
                    forwardPageEvent(pageView, event, params);
                    break;
                }
            }
        }
    }

    public void webSubscribeCallback(String event, String params, int callbackId, ValueCallback<String> callback) {
        if (currentPageCore != null) {
            FinAppTrace.d("Page", String.format("page webSubscribeCallBackHandler('%s',%s,%s)", event, params, callbackId));
            // Params are inserted as a raw script expression and the event inside single quotes,
            // so params must already be script text; event foo, params {"a":1} and id 7 give
            // javascript:FinChatJSBridge.subscribeHandler('foo',{"a":1},7).
            String script = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", event, params, callbackId);
            currentPageCore.getHtmlWebLayout().evaluateJavascript(script, callback);
        }
    }

    public void onAppLaunch(String pagePath) {
        FinAppTrace.d("Page", String.format("onAppLaunch view@%s (%s)", getWebViewId(), pagePath));
        // A tab launch shows the matching tab at once, then preloads the remaining tabs one by one
        // from index 0, starting 100 ms later; a non-tab launch goes through the posted loadUrl.
        if (isTabPage(pagePath)) {
            switchToPage(pagePath, "appLaunch");
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadWebView(0, false);
                }
            }, 100);
        } else {
            loadUrl(pagePath, "appLaunch");
        }
        appConfig.setShowBackToHomePage(false);
    }

    /**
     * Same flow as onAppLaunch with reLaunch as the open type; the back-to-home flag is cleared
     * only when the new path is the root path.
     */
    public void onReLaunch(String pagePath) {
        FinAppTrace.d("Page", String.format("Page route onReLaunch view@%s onReLaunch(%s)", getWebViewId(), pagePath));
        if (isTabPage(pagePath)) {
            switchToPage(pagePath, "reLaunch");
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadWebView(0, true);
                }
            }, 100);
        } else {
            loadUrl(pagePath, "reLaunch");
        }
        if (appConfig.isRootPath(pagePath)) {
            appConfig.setShowBackToHomePage(false);
        }
    }


    public void onNavigateTo(String pagePath) {
        FinAppTrace.d("Page", String.format("Page route onNavigateTo view@%s, url:%s", getWebViewId(), pagePath));
        loadUrl(pagePath, "navigateTo");
    }

    public void onRedirectTo(String pagePath) {
        FinAppTrace.d("Page", String.format("Page route onRedirectTo view@%s, url:%s", getWebViewId(), pagePath));
        // A redirect hides the tab bar before loading, so the redirected page is shown without
        // tabs.
        if (tabBar != null) {
            tabBar.setVisibility(GONE);
        }
        loadUrl(pagePath, "redirectTo");
    }

    /**
     * Returns the first child whose web-view tag has the same path part as the argument; queries
     * on either side are ignored.
     */
    private PageView findPageByPath(String pagePath) {
        int count = webLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            PageView pageView = (PageView) webLayout.getChildAt(i);
            PageWebView pageWebView = pageView.getPageWebView();
            Object tag = pageWebView.getTag();
            if (tag != null && TextUtils.equals(Uri.parse(pagePath).getPath(), Uri.parse(tag.toString()).getPath())) {
                return pageView;
            }
        }

        return null;
    }

    private PageView findPageByViewId(int viewId) {
        int count = webLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            PageView pageView = (PageView) webLayout.getChildAt(i);
            PageWebView pageWebView = pageView.getPageWebView();
            if (pageWebView.getViewId() == viewId) {
                return pageView;
            }
        }
        return null;
    }

    public boolean hasPendingNavigation() {
        // Delegates to the current page's back handling and returns whether that page consumed it.
        if (currentPageCore.onBackPressed()) {
            return true;
        }
        return false;
    }

    /**
     * No new page is loaded; the current page is told again that its content loaded, this time
     * with navigateBack as its open type.
     */
    public void onNavigateBack() {
        FinAppTrace.d("Page", String.format("Page route onNavigateBack view@%s", getWebViewId()));
        if (currentPageCore != null) {
            currentPageCore.setOpenType("navigateBack");
            currentPageCore.onDomContentLoaded();
        }
        refreshNavigationBar(pagePath);
        setRequestedOrientation(pagePath);
    }

    public void loadUrl(final String pagePath, final String openType) {
        FinAppTrace.d("Page", String.format("loadUrl(%s, %s) view@%s", pagePath, openType, getWebViewId()));
        if (TextUtils.isEmpty(pagePath)) {
            return;
        }
        // The field is updated at once, but the posted task reads the field when it runs, so two
        // calls before it runs both open the later path.
        this.pagePath = pagePath;
        post(new Runnable() {
            @Override
            public void run() {
                openPage(AppletPageView.this.pagePath, openType);
            }
        });
    }

    public void setNavigationBarTitle(String title) {
        FinAppTrace.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));
        // Stored under the current path so applyPageConfig restores it when this path is shown
        // again.
        navBarTitles.put(pagePath, title);
        navigationBar.setTitle(title);
    }

    /**
     * 默认导航栏样式且 animDuration 大于 0 时，以动画过渡标题色和背景色
     */
    public void updateNavigationBarStyle(final String frontColor, final String backgroundColor, int animDuration, String animTimingFunc) {
        // The immediate branch covers any non-default style or a duration of zero or less; button
        // style is light only for the exact string #ffffff, so #FFFFFF gives dark.
        final FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
        final int frontColorValue = ColorUtil.parseColor(frontColor);
        final int backgroundColorValue = ColorUtil.parseColor(backgroundColor);
        if (!isDefaultNavigationStyle(pagePath) || animDuration <= 0) {
            navigationBar.setTitleTextColor(frontColorValue);
            navigationBar.setBackgroundColor(backgroundColorValue);
            navigationBar.clearButtonColorFilter();
            if ("#ffffff".equals(frontColor)) {
                navigationBar.setButtonStyle("light");
            } else {
                navigationBar.setButtonStyle("dark");
            }

            NavigationBarColor newNavigationBarColor = new NavigationBarColor(frontColorValue, backgroundColorValue);
            navBarStyles.put(pagePath, newNavigationBarColor);
            refreshNavigationBar(pagePath);
            return;
        }

        // A fresh entry replaces any stored one and is rewritten on every frame, so color getters
        // return the in-between colors while the animation runs.
        NavigationBarColor oldNavigationBarColor = navBarStyles.get(pagePath);
        final NavigationBarColor newNavigationBarColor = new NavigationBarColor(-1, -1);
        navBarStyles.put(pagePath, newNavigationBarColor);

        PropertyValuesHolder holderTitle;
        int oldTitleColor;
        // The title starts from the previous override if any, otherwise white when config says
        // white and black for anything else.
        if (oldNavigationBarColor != null) {
            oldTitleColor = oldNavigationBarColor.getFrontColor();
        } else if ("white".equals(appConfig.getNavigationBarTextStyle(getContext(), pagePath))) {
            oldTitleColor = Color.WHITE;
        } else {
            oldTitleColor = Color.BLACK;
        }
        newNavigationBarColor.setFrontColor(oldTitleColor);
        holderTitle = PropertyValuesHolder.ofInt("titleTextColor", oldTitleColor, frontColorValue);
        holderTitle.setEvaluator(new ArgbEvaluator());

        PropertyValuesHolder holderBackground;
        int oldBackgroundColor;
        if (oldNavigationBarColor != null) {
            oldBackgroundColor = oldNavigationBarColor.getBackgroundColor();
        } else {
            String bgColor = appConfig.getNavigationBarBackgroundColor(getContext(), pagePath);
            oldBackgroundColor = ColorUtil.parseColor(bgColor);
        }
        newNavigationBarColor.setBackgroundColor(oldBackgroundColor);
        holderBackground = PropertyValuesHolder.ofInt("backgroundColor", oldBackgroundColor, backgroundColorValue);
        holderBackground.setEvaluator(new ArgbEvaluator());

        int oldContainerColor;
        int oldButtonDividerColor;
        // Button colors start from the last button style rather than from the stored colors, so a
        // light style starts from a white filter and the light capsule colors.
        String lastButtonStyle = navigationBar.getMButtonStyle();
        FinAppConfig.UIConfig.CapsuleConfig capsuleConfig = navigationBar.getCapsuleConfig();
        if ("light".equals(lastButtonStyle)) {
            oldTitleColor = Color.WHITE;
            oldContainerColor = capsuleConfig.capsuleBgLightColor;
            oldButtonDividerColor = capsuleConfig.capsuleDividerLightColor;
        } else {
            // Reassigning oldTitleColor does not affect holderTitle, which already captured the
            // earlier start value.
            oldTitleColor = Color.BLACK;
            oldContainerColor = capsuleConfig.capsuleBgDarkColor;
            oldButtonDividerColor = capsuleConfig.capsuleDividerDarkColor;
        }
        int titleColor;
        int buttonContainerColor;
        int buttonDividerColor;
        // The button target follows the new front color: a dark front color moves toward a white
        // filter and the light capsule colors, any other toward black and the dark ones.
        if (ColorUtil.isDarkColor(frontColorValue)) {
            titleColor = Color.WHITE;
            buttonContainerColor = capsuleConfig.capsuleBgLightColor;
            buttonDividerColor = capsuleConfig.capsuleDividerLightColor;
        } else {
            titleColor = Color.BLACK;
            buttonContainerColor = capsuleConfig.capsuleBgDarkColor;
            buttonDividerColor = capsuleConfig.capsuleDividerDarkColor;
        }

        PropertyValuesHolder holderButtonColorFilter = PropertyValuesHolder.ofInt("buttonColorFilter", oldTitleColor, titleColor);
        holderButtonColorFilter.setEvaluator(new ArgbEvaluator());

        PropertyValuesHolder holderButtonContainerColor = PropertyValuesHolder.ofInt("buttonContainerColor", oldContainerColor, buttonContainerColor);
        holderButtonContainerColor.setEvaluator(new ArgbEvaluator());

        PropertyValuesHolder holderButtonDividerColor = PropertyValuesHolder.ofInt("buttonDividerColor", oldButtonDividerColor, buttonDividerColor);
        holderButtonDividerColor.setEvaluator(new ArgbEvaluator());

        if (titleAnimator != null) {
            titleAnimator.cancel();
        }

        // ObjectAnimator sets these properties by reflection, so NavigationBar must keep int
        // setters named setTitleTextColor, setBackgroundColor, setButtonColorFilter,
        // setButtonContainerColor and setButtonDividerColor.
        titleAnimator = ObjectAnimator.ofPropertyValuesHolder(navigationBar, holderTitle, holderBackground,
                holderButtonColorFilter, holderButtonContainerColor, holderButtonDividerColor);
        titleAnimator.setDuration(animDuration);
        titleAnimator.setInterpolator(createInterpolator(animTimingFunc));
        titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation == null) {
                    return;
                }
                int newTitleColor = (int) animation.getAnimatedValue("titleTextColor");
                int newBackgroundColor = (int) animation.getAnimatedValue("backgroundColor");

                newNavigationBarColor.setFrontColor(newTitleColor);
                newNavigationBarColor.setBackgroundColor(newBackgroundColor);

                // The status bar follows each frame only in portrait, matching
                // applyStatusBarColors, which goes full screen in landscape.
                if (ScreenKt.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                    StatusBarUtils.setStatusBarColor(activity, newTitleColor, newBackgroundColor);
                }
            }
        });
        titleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the animated filter is cleared, the button style is set by the same
                // exact #ffffff test, and the status bar is refreshed from the final stored
                // colors.
                navigationBar.clearButtonColorFilter();
                if ("#ffffff".equals(frontColor)) {
                    navigationBar.setButtonStyle("light");
                } else {
                    navigationBar.setButtonStyle("dark");
                }
                refreshNavigationBar(pagePath);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        titleAnimator.start();
    }

    /**
     * Maps easeInOut, easeIn and easeOut to the standard Android interpolators; null or any other
     * value gives linear timing.
     */
    private TimeInterpolator createInterpolator(String animTimingFunc) {
        if ("easeInOut".equals(animTimingFunc)) {
            return new AccelerateDecelerateInterpolator();
        } else if ("easeIn".equals(animTimingFunc)) {
            return new AccelerateInterpolator();
        } else if ("easeOut".equals(animTimingFunc)) {
            return new DecelerateInterpolator();
        } else {
            return new LinearInterpolator();
        }
    }

    public void showNavigationBarLoading() {
        navigationBar.showProgressBar();
    }

    public void hideNavigationBarLoading() {
        navigationBar.hideProgressBar();
    }

    /**
     * The toast helpers return false only when no target page exists; the ById variants look the
     * page up by web-view id.
     */
    public boolean showCurrentPageToast(boolean showMask, String title) {
        if (currentPageCore == null) {
            return false;
        }
        currentPageCore.showToast(showMask, title);
        return true;
    }

    public boolean showPageToastById(int webviewId, boolean showMask, String title) {
        PageView pageCore = findPageByViewId(webviewId);
        if (pageCore == null) {
            return false;
        }
        pageCore.showToast(showMask, title);
        return true;
    }

    public boolean hideCurrentPageToast() {
        if (currentPageCore == null) {
            return false;
        }
        currentPageCore.hideToast();
        return true;
    }

    public boolean hidePageToastById(int webviewId) {
        PageView pageCore = findPageByViewId(webviewId);
        if (pageCore == null) {
            return false;
        }

        pageCore.hideToast();
        return true;
    }

    public boolean startCurrentPagePullDownRefresh() {
        if (currentPageCore == null) {
            return false;
        }

        // Returns true whenever a current page exists, even when refresh is disabled and nothing
        // is started; an ongoing refresh is not restarted.
        if (currentPageCore.finRefreshLayout.isEnabled()) {
            // 如果页面允许刷新，则展示刷新动画
            if (!currentPageCore.finRefreshLayout.isRefreshing()) {
                currentPageCore.finRefreshLayout.autoRefresh(true);
            }
        }
        return true;
    }

    public boolean startPullDownRefreshById(int viewId) {
        PageView pageCore = findPageByViewId(viewId);
        if (pageCore == null) {
            return false;
        }
        if (pageCore.finRefreshLayout.isEnabled()) {
            if (!pageCore.finRefreshLayout.isRefreshing()) {
                pageCore.finRefreshLayout.autoRefresh(true);
            }
        }
        return true;
    }

    /**
     * Finishes only a refresh that is running; the return value still reports just whether the
     * page exists.
     */
    public boolean stopCurrentPagePullDownRefresh() {
        if (currentPageCore == null) {
            return false;
        }
        if (currentPageCore.finRefreshLayout.isRefreshing()) {
            currentPageCore.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    public boolean stopPullDownRefreshById(int viewId) {
        PageView pageCore = findPageByViewId(viewId);
        if (pageCore == null) {
            return false;
        }
        if (pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    /**
     * True only when the HTML web layout can go back in its history.
     */
    public boolean canHtmlWebViewGoBack() {
        if (currentPageCore == null) {
            return false;
        }

        return currentPageCore.getHtmlWebLayout().canGoBackInHistory();
    }

    /**
     * Uses the container's history, not the web view's: when it can go back a back button colored
     * like the title text is shown.
     */
    private void refreshNavigationBackButton() {
        FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
        if (activity.finAppletContainer.canGoBack()) {
            @ColorInt int titleTextColor = getNavigationBarTextColor(pagePath);
            navigationBar.showBackButton(getContext(), titleTextColor, false);
        } else {
            navigationBar.updateBackButton(false);
        }
    }

    public void resetNavigationBar() {
        navigationBar.clearNavigationIcon();
    }

    /**
     * Returns 0 when there is no current page or web view, so callers cannot tell that case from a
     * web view whose id is 0.
     */
    public int getWebViewId() {
        if (currentPageCore == null) {
            return 0;
        }
        return getViewIdOf(currentPageCore.getPageWebView());
    }

    private int getViewIdOf(FinUIWebView webView) {
        return webView == null ? 0 : webView.getViewId();
    }

    public String getPagePath() {
        return this.pagePath;
    }

    public Bitmap captureScreenshot(boolean full) {
        FinUIWebView webView;
        if (currentPageCore == null) {
            return null;
        }
        // Captures whichever web view is showing: the page web view normally, or the HTML web view
        // while it is visible.
        if (!currentPageCore.isHtmlWebVisible()) {
            webView = currentPageCore.getPageWebView();
        } else {
            webView = currentPageCore.getHtmlWebLayout().getWebView();
        }
        return BitmapUtil.captureWebViewInActivity((Activity) getContext(), webView, full);
    }

    public boolean goBackInWebView() {
        if (currentPageCore == null) {
            return false;
        }
        // When the HTML layout could not go back, the current page's video player is paused and
        // false is returned.
        boolean goBack = currentPageCore.getHtmlWebLayout().onBackPressed();
        if (!goBack) {
            currentPageCore.pauseVideoPlayer();
        }
        return goBack;
    }

    public boolean isCurrentPageTab() {
        return isTabPage(pagePath);
    }

    public int getTabBarHeight() {
        if (tabBar == null) {
            return 0;
        }
        return tabBar.getHeight();
    }

    public void setTabItemBadge(int index, String text) {
        if (tabBar == null) {
            return;
        }
        tabBar.setTabBadge(index, text);
    }

    public void setTabItemRedDot(int index, boolean visible) {
        if (tabBar == null) {
            return;
        }
        tabBar.setTabDot(index, visible);
    }

    public void setTabBarVisible(boolean visible, boolean animated) {
        if (tabBar == null) {
            return;
        }

        tabBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void updateTabBarItem(String pagePath, String text, String icon, String selectedIcon) {
        if (tabBar == null) {
            return;
        }
        tabBar.setColors(pagePath, text, icon, selectedIcon);
    }

    public void updateTabBarItemById(int index, String text, String icon, String selectedIcon) {
        if (tabBar == null) {
            return;
        }
        tabBar.setItemInfo(index, text, icon, selectedIcon);
    }

    private boolean isTabPage(String pagePath) {
        return appConfig.isTabPage(pagePath);
    }

    private Boolean isDefaultNavigationStyle(String pagePath) {
        return "default".equals(resolveNavigationStyle(pagePath));
    }

    /**
     * Config style for the path, except that custom becomes default while the current page shows
     * its HTML web layout, so holder, status bar and top-tab placement all follow the default bar
     * then.
     */
    private String resolveNavigationStyle(String pagePath) {
        String navigationStyle = appConfig.getNavigationStyle(pagePath);
        // 这里屏蔽掉自定义导航栏
        if (currentPageCore != null && currentPageCore.isHtmlWebVisible() && "custom".equals(navigationStyle)) {
            navigationStyle = "default";
        }
        return navigationStyle;
    }

    /**
     * In portrait the custom holder is pushed down by the status bar height; in landscape the
     * status bar is hidden by full screen mode, so the margin is zero.
     */
    private void updateCustomNavTopMargin(int orientation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) customNavBarLayout.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.topMargin = ScreenKt.getStatusBarHeightInPixel(getContext());
        } else {
            params.topMargin = 0;
        }
    }

    private void updateDefaultNavTopMargin(int orientation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) defaultNavBarLayout.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.topMargin = ScreenKt.getStatusBarHeightInPixel(getContext());
        } else {
            params.topMargin = 0;
        }
    }

    /**
     * Float mode always allows every user-chosen orientation; otherwise landscape and auto map to
     * user variants, and portrait or any other value locks portrait.
     */
    private void setRequestedOrientation(String pagePath) {
        if (appConfig == null) {
            return;
        }
        FinAppHomeActivity homeActivity = (FinAppHomeActivity) getContext();
        if (homeActivity == null) {
            return;
        }

        String pageOrientation = appConfig.getPageOrientation(pagePath);
        if (finAppConfig.isFloatModel()) {
            homeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            switch (pageOrientation) {
                case "landscape":
                    homeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    break;
                case "auto":
                    homeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    break;
                case "portrait":
                default:
                    homeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
    }



    /**
     * Styles the chrome for the path before loading content; when no page matches the path only
     * the chrome changes.
     */
    private void openPage(String path, final String openType) {
        setBackgroundColor(appConfig.getBackgroundColor(getContext(), path));
        setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), path));
        refreshNavigationBar(path);
        applyPageConfig(path);
        if (!"appLaunch".equals(openType)) {
            setRequestedOrientation(path);
        }
        PageView target = findPageByPath(path);
        if (target != null) {
            target.loadContent(openType);
        }
    }

    /**
     * Preloads tab pages one at a time, 100 ms apart; for three tabs, indexes 0, 1 and 2 run at
     * 100, 200 and 300 ms after launch.
     */
    private void preloadWebView(final int position, final boolean isReLaunch) {
        int count = webLayout.getChildCount();
        if (position >= count) {
            return;
        }

        PageView pageCore = (PageView) webLayout.getChildAt(position);
        PageWebView webView = pageCore.getPageWebView();
        Object tag = webView.getTag();
        // The page being shown is skipped by exact tag comparison with the full path, query
        // included, and pages without a tag are skipped too.
        if (tag != null && !TextUtils.equals(pagePath, tag.toString())) {
            pageCore.setPreload(true);
            // Without downloaded packages the page loads fully with the launch action; with
            // packages only its HTML is injected.
            if (!FinAppDataSource.INSTANCE.getPackageManager().getHasPackages()) {
                String action = isReLaunch ? "reLaunch" : "appLaunch";
                pageCore.loadContent(action);
            } else {
                pageCore.injectPageHtml();
            }
        }

        if (position + 1 < count) {
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadWebView(position + 1, isReLaunch);
                }
            }, 100);
        }
    }

    public void onHtmlWebActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.currentPageCore == null) {
            return;
        }

        currentPageCore.getHtmlWebLayout().onActivityResult(requestCode, resultCode, data);
    }

    public void setCoverVisibility(boolean visibility) {
        if (coverLayout == null) {
            return;
        }

        if (visibility) {
            coverLayout.setVisibility(VISIBLE);
        } else {
            coverLayout.setVisibility(GONE);
        }
    }

    public String getHtmlWebViewUrl() {
        if (currentPageCore == null) {
            return null;
        } else {
            return currentPageCore.getHtmlWebViewUrl();
        }
    }

    public String getHtmlWebViewUserAgent() {
        if (currentPageCore == null) {
            return null;
        } else {
            return currentPageCore.getHtmlWebViewUserAgent();
        }
    }

    public Boolean isCurrentPageDefaultNavigation() {
        return isDefaultNavigationStyle(pagePath);
    }

    /**
     * Reapplies every orientation-dependent piece: menu position, tab sizing and both holder top
     * margins.
     */
    public void refreshPageLayout(int orientationInt) {
        updateMoreMenuStyle(orientationInt);
        updateTabBarTheme(orientationInt);
        updateCustomNavTopMargin(orientationInt);
        updateDefaultNavTopMargin(orientationInt);
    }

    private void updateMoreMenuStyle(int orientationInt) {
        if (moreMenu == null) {
            return;
        }
        moreMenu.onOrientationChanged(orientationInt);
        RelativeLayout.LayoutParams moreLayoutParams = (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();

        boolean floatModel = finAppConfig.isFloatModel();
        // In portrait or float mode the menu is aligned to the top of the content layout; in
        // landscape that rule is removed, leaving only the parent-bottom rule from initMoreMenu.
        if (orientationInt == Configuration.ORIENTATION_PORTRAIT || floatModel) {
            moreLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.content_layout);
        } else {
            moreLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);
        }
    }

    private void updateTabBarTheme(int newOrientation) {
        if (tabBar == null) {
            return;
        }
        tabBar.resizeTabs(newOrientation);
    }

    public void setDialogMessage(@NotNull final String message) {
        dialogMessage = message;
    }

    public void clearDialogMessage() {
        dialogMessage = null;
    }

    /**
     * Shows nothing while no message is set; OK runs the given listener and Cancel just dismisses.
     */
    public void showConfirmDialog(final DialogInterface.OnClickListener listener) {
        if (!hasDialogMessage()) {
            return;
        }

        new AlertDialog.Builder(
                AppletPageView.this.getContext())
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void scrollPageTo(int coordinateY, int durationMS) {
        if (currentPageCore == null) {
            return;
        }

        // Animates the page web view's scrollY from its current value to the target over the given
        // time.
        PageWebView webView = currentPageCore.getPageWebView();
        ObjectAnimator.ofInt(webView, "scrollY", coordinateY)
                .setDuration(durationMS)
                .start();
    }

    public void showForwardMenu() {
        if (moreMenu == null) {
            return;
        }

        moreMenu.setShowForwardMenuByAppletApi(true);
    }

    public void hideForwardMenu() {
        if (moreMenu == null) {
            return;
        }

        moreMenu.setShowForwardMenuByAppletApi(false);
    }

    public Boolean getMoreMenuShown() {
        // Boolean so it can return null when no menu exists, as distinct from false for a hidden
        // menu.
        return moreMenu != null ? moreMenu.getVisibility() == View.VISIBLE : null;
    }

    public Pair<Integer, Integer> getSelectedTextRange() {
        PageView pageCore = this.currentPageCore;
        if (pageCore == null) {
            return null;
        }

        return pageCore.getSelectedTextRange();
    }

    /**
     * Calls dispatchPendingRouteEvent on every child page in layout order.
     */
    public void releaseAllPageWebViews() {
        int count = webLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            PageView pageView = (PageView) webLayout.getChildAt(i);
            pageView.dispatchPendingRouteEvent();
        }
    }

    public RelativeLayout getButtonContainer() {
        if (navigationBar == null) {
            return null;
        }
        return navigationBar.getButtonContainer();
    }
}
