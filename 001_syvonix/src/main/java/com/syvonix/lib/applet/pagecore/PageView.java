/*
 * Hosts one applet screen: a swipe-back container holding one or more PageCore web pages, a
 * navigation bar, the shared capsule buttons, an optional tab bar and a more menu that is added on
 * first use. Routing entry points set currentPath, then either show an existing tab page or post
 * launchPage, which styles the background, navigation bar, capsule and orientation from AppConfig
 * before loading the page. Tab pages are all created during construction as children of webLayout
 * and are found again by comparing the path part of each page web view's tag. Per-path overrides
 * of navigation colors and titles live in two maps that are consulted before AppConfig. PageCore
 * reports back through onPublish and onInvoke, which redo the chrome when an HTML web view is
 * inserted or removed and switch pull-down refresh on or off.
 */
package com.syvonix.lib.applet.pagecore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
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
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.WebApisManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.main.FinAppBaseActivity;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.event.ApiEventCallback;
import com.syvonix.lib.applet.main.event.FinAppletApiEvent;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.ui.BitmapKt;
import com.syvonix.lib.applet.ui.ContextExtKt;
import com.syvonix.lib.applet.ui.WindowUtils;
import com.syvonix.lib.applet.widget.swipeback.SwipeBackListener;
import com.syvonix.lib.applet.widget.swipeback.SwipeBackLayout;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.NavigationBarColor;
import com.syvonix.lib.applet.page.view.TabBarView;
import com.syvonix.lib.applet.page.view.TabItemView;
import com.syvonix.lib.applet.page.view.console.VConsoleManager;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuView;
import com.syvonix.lib.applet.page.view.refresh.ChrysanthemumView;
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader;
import com.syvonix.lib.applet.page.view.refresh.RefreshHeader;
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout;
import com.syvonix.lib.applet.page.view.webview.FinPageWebView;
import com.syvonix.lib.applet.page.view.webview.FinUIWebView;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler;
import com.syvonix.lib.applet.service.ServiceView;
import com.syvonix.lib.applet.utils.ColorUtils;
import com.syvonix.lib.applet.utils.KeyboardUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the swipe, tab-bar and page callbacks itself, so TabBarView and each PageCore call
 * straight back into this view; currentPage and currentPath are the state nearly every method
 * reads.
 */
@SuppressLint("ViewConstructor")
public class PageView extends SwipeBackLayout implements FinUIWebView.SwipeListener, TabBarView.TabBarListener, PageCore.PageCallback {
    /**
     * Serves both as the Context and as the route to finAppletContainer; orientation requests cast
     * it to FinAppBaseActivity.
     */
    final FinAppHomeActivity activity;
    /**
     * Taken from the activity's container rather than created here, so this page reapplies its own
     * button style and visibility in applyCapsuleStyle and onShow.
     */
    final CapsuleView capsuleView;

    private RelativeLayout pageLayout;
    private NavigationBar navigationBar;
    private final MoreMenuView moreMenu;
    private FrameLayout coverLayout;
    /**
     * Created only when the initial path is a tab page; a null value is the signal, used
     * throughout, that this screen has no tab bar.
     */
    TabBarView tabBarView;

    private final OnEventListener eventListener;
    private final FinAppConfig finAppConfig;
    private final AppConfig appConfig;
    private final ServiceView appletHandler;
    private final WebApisManager apiHandler;
    private FrameLayout webLayout;

    /**
     * Set by onHide and cleared by onShow; the title animator checks it so a hidden page does not
     * repaint the status bar or the capsule.
     */
    private boolean hidden = false;
    /**
     * May carry a query string; lookups against page tags compare only Uri path parts, but
     * preloadPage compares the full strings.
     */
    String currentPath;
    /**
     * Each createPageView call overwrites this, so after initTabBar it points at the last tab
     * created until showPage picks the matching one.
     */
    PageCore currentPage;
    private ValueAnimator titleAnimator;
    private SwipeBackListener swipeBackHelper;
    /**
     * A null value means no confirm dialog is pending; showConfirmDialog does nothing in that
     * case.
     */
    private String dialogMessage = null;

    /**
     * Keyed by the exact currentPath string; animateNavigationBar writes entries and the two
     * getNavigation*Color methods read them before falling back to AppConfig.
     */
    private final Map<String, NavigationBarColor> navigationBarStyles;
    /**
     * Titles stored by setNavigationBarTitle; applyNavigationBar prefers them over the configured
     * title when a path is shown again.
     */
    private final Map<String, String> navigationBarTitles;

    private final IAppletProcessHandler processHandler;
    /**
     * Supplied by the owner; its answer for this view controls the back and home buttons and
     * whether the swipe-close gesture is allowed.
     */
    private final PageStackChecker pageStackChecker;
    /**
     * Fixed at construction; every VConsoleManager step in this class runs only when it is true.
     */
    private final boolean usesContainerView;
    /**
     * Guards setupMoreMenu so the menu is added to pageLayout and given a listener only once;
     * updateMoreMenuLayout does nothing while it is false.
     */
    private boolean moreMenuAdded;

    /**
     * Stays false until one second after the first DOMContentLoaded; until then a tab tap only
     * changes the selection and does not switch pages.
     */
    boolean tabDomReady;

    /**
     * Every field and both maps must be set before initViews runs, because initViews styles the
     * page through applyNavigationColors, which reads appConfig and navigationBarStyles.
     */
    public PageView(FinAppHomeActivity context, String path, FinAppConfig finAppConfig, AppConfig appConfig, WebApisManager apiHandler,
                    ServiceView appletHandler, OnEventListener eventListener, PageStackChecker pageStackChecker,
                    String openType) {
        super(context);
        activity = context;

        capsuleView = context.finAppletContainer.getCapsuleView();
        this.finAppConfig = finAppConfig;
        this.appConfig = appConfig;
        this.apiHandler = apiHandler;
        this.appletHandler = appletHandler;
        this.eventListener = eventListener;
        this.pageStackChecker = pageStackChecker;

        navigationBarStyles = new HashMap<>();
        navigationBarTitles = new HashMap<>();

        // May be null; onMoreMenuClick checks for that before asking it to handle the more button.
        processHandler = FinAppProcessClient.INSTANCE.getAppletProcessHandler();

        moreMenu = MoreMenuView.Companion.create(getContext());
        usesContainerView = VConsoleManager.Companion.getActivity(context);

        initViews(context, path, openType);

        // The intercept callback reads currentPage at the moment of the swipe, so it always asks
        // whichever page is visible, and with no page nothing is intercepted.
        setSwipeBackInterceptCallback(new SwipeBackLayout.SwipeBackInterceptCallback() {
            @Override
            public boolean shouldIntercept() {
                return currentPage != null && currentPage.shouldInterceptSwipeBack();
            }

            @Override
            public void onIntercept() {
                if (currentPage != null) {
                    currentPage.onSwipeBackIntercepted();
                }
            }
        });
    }

    /**
     * Order matters: the status-bar margins are set first, currentPath is set before
     * applyNavigationColors reads it, and setupSwipeBack comes last because it makes the fully
     * built pageLayout the swipe content.
     */
    private void initViews(Context context, String path, String openType) {
        inflate(context, R.layout.fin_applet_page, this);
        pageLayout = findViewById(R.id.page_layout);
        navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setMayHasNotSafetyArea(true);

        int orientation = ContextExtKt.getScreenOrientation(context);
        updateNavigationMargin(orientation);
        updateCapsuleMargin(orientation);

        webLayout = findViewById(R.id.web_layout);
        webLayout.setClipChildren(false);
        webLayout.setClipToPadding(false);
        coverLayout = findViewById(R.id.fl_cover);

        // The config flags say what to hide, so both are negated to obtain the visible flags for
        // the more and close buttons.
        capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(path), !appConfig.isHideNavigationBarCloseButton(path));
        navigationBar.setCapsuleView(capsuleView, null);

        currentPath = path;
        applyNavigationColors(path);

        // A tab page gets one PageCore per tab item; any other path gets a single PageCore for
        // itself.
        if (isTabPage(path)) {
            initTabBar(context, path, openType);
        } else {
            initWebPage(openType);
        }

        setupSwipeBack();
    }

    /**
     * Only the exact value "hide" removes the capsule; any other style, null included, shows it.
     */
    private void updateCapsuleVisibility(String navigationStyle) {
        if ("hide".equals(navigationStyle)) {
            capsuleView.setVisibility(GONE);
        } else {
            capsuleView.setVisibility(VISIBLE);
        }
    }

    /**
     * A light navigation text color selects the "light" button style, so white text on a dark bar
     * gets matching light capsule buttons.
     */
    private void setCapsuleViewButtonStyle(@ColorInt int color) {
        if (ColorUtils.isLightColor(color)) {
            capsuleView.setButtonStyle("light");
        } else {
            capsuleView.setButtonStyle("dark");
        }
    }

    /**
     * Tells the console whether the current page's HTML overlay is showing; it assumes currentPage
     * is set.
     */
    private void applyContainerMode(VConsoleManager visualConsole) {
        if (currentPage.isHtmlWebViewVisible()) {
            visualConsole.onHtmlWebViewInserted();
        } else {
            visualConsole.onHtmlWebViewRemoved();
        }
    }

    /**
     * A top tab bar goes into top_layout on a white page background with bottom_layout hidden;
     * otherwise the bar sits in bottom_layout. One full-size PageCore is then added to webLayout
     * per tab item, in list order.
     */
    private void initTabBar(Context context, String path, String openType) {
        tabBarView = new TabBarView(context, appConfig);
        tabBarView.setTabBarListener(this);
        final FrameLayout topLayout = findViewById(R.id.top_layout);
        final FrameLayout bottomLayout = findViewById(R.id.bottom_layout);
        if (appConfig.isTopTabBar()) {
            pageLayout.setBackgroundColor(Color.WHITE);
            bottomLayout.setVisibility(GONE);
            topLayout.addView(tabBarView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setTopLayout(path);
        } else {
            topLayout.setVisibility(GONE);
            bottomLayout.setVisibility(VISIBLE);
            bottomLayout.addView(tabBarView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        List<TabItemInfo> tabItems = appConfig.getTabItemList();
        // A null tab list counts as zero items, which leaves webLayout with no pages.
        int size = (tabItems == null) ? 0 : tabItems.size();
        for (int i = 0; i < size; i++) {
            TabItemInfo item = tabItems.get(i);
            String pagePath = item != null ? item.pagePath : null;
            // The tab that matches the launch path gets the full path so its query survives; for
            // example, path "pages/a?x=1" and tab "pages/a" give that PageCore "pages/a?x=1".
            // Other tabs get their bare pagePath, and a null item gives null.
            PageCore pageCore = createPageView(Uri.parse(path).getPath().equals(pagePath) ? path : pagePath,
                    openType
            );
            webLayout.addView(pageCore, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ));
        }
    }

    /**
     * Acts only for a top tab bar on a tab page. The tab strip is placed below the navigation bar
     * unless the style is "hide"; with a custom style the bar is INVISIBLE instead of GONE, so it
     * still takes up the space the strip sits below.
     */
    private void setTopLayout(String path) {
        if (!appConfig.isTopTabBar() || !isTabPage(path)) {
            return;
        }
        final FrameLayout topLayout = findViewById(R.id.top_layout);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
        if (!"hide".equals(getEffectiveNavigationStyle(path))) {
            lp.addRule(RelativeLayout.BELOW, R.id.navigation_bar);
        } else {
            lp.removeRule(RelativeLayout.BELOW);
        }
        topLayout.setLayoutParams(lp);
    }

    /**
     * Adds the single non-tab page at full size, built for currentPath.
     */
    private void initWebPage(String openType) {
        webLayout = findViewById(R.id.web_layout);
        webLayout.addView(
                createPageView(currentPath, openType),
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        );
    }

    /**
     * Assigns currentPage as a side effect. Each page's title callback captures its own path, so a
     * received title is shown only when the title is not fixed and the current page's tag equals
     * that path; titles from hidden pages are dropped.
     */
    private PageCore createPageView(final String path, String openType) {
        currentPage = new PageCore(
                activity,
                appConfig,
                appletHandler,
                apiHandler,
                this,
                path,
                openType,
                eventListener,
                this,
                new FinHTMLWebLayout.WebLayoutCallback() {
                    @Override
                    public void onFinish() {
                        // A finished HTML load can change whether the HTML layer is shown, which
                        // shouldShowBack depends on.
                        updateBackButton();
                    }

                    @Override
                    public void onReceivedTitle(@NotNull String title) {
                        if (!appConfig.isNavigationBarTitleFixed(currentPath) &&
                                currentPage.getPageWebView().getTag().equals(path)) {
                            navigationBar.setTitle(title);
                        }
                    }
                });
        return currentPage;
    }

    /**
     * Builds the menu on first use, pinned to the bottom of pageLayout. Its listener answers
     * through this view so it always reflects the current page.
     */
    private void setupMoreMenu() {
        if (moreMenuAdded) {
            return;
        }
        moreMenuAdded = true;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
        pageLayout.addView(moreMenu, lp);

        moreMenu.setMoreMenuListener(new MoreMenuView.MoreMenuListener() {
            @Override
            public int getWebViewId() {
                return PageView.this.getWebViewId();
            }

            @Override
            public String getHtmlWebViewUrl() {
                // Gives an HTML URL only when a page exists and its HTML layer is visible;
                // otherwise null.
                if (currentPage == null) {
                    return null;
                }

                final FinHTMLWebLayout htmlWebLayout = currentPage.getHtmlWebLayout();
                if (htmlWebLayout.getVisibility() != VISIBLE) {
                    return null;
                }

                return htmlWebLayout.getUrl();
            }

            @Override
            @Nullable
            public String getPagePath() {
                return PageView.this.getPagePath();
            }

            @Override
            public void onMenuStateChanged(boolean showForwardItem) {
                // In landscape the capsule fades out over 300 ms and becomes INVISIBLE when the
                // fade ends while the forward item shows; in portrait it is left as it is.
                if (showForwardItem) {
                    if (ContextExtKt.getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
                        capsuleView.animate()
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        capsuleView.setVisibility(INVISIBLE);
                                    }
                                })
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(300L)
                                .alpha(0f)
                                .start();
                    }
                } else {
                    // Restoring makes the capsule VISIBLE at the start of the fade-in so the 300
                    // ms fade can be seen.
                    capsuleView.animate()
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    capsuleView.setVisibility(VISIBLE);
                                }
                            })
                            .setInterpolator(new LinearInterpolator())
                            .setDuration(300L)
                            .alpha(1f)
                            .start();
                }
            }
        });

        // updateMoreMenuLayout did nothing before moreMenuAdded was set, so the current
        // orientation is applied here once the menu exists.
        updateMoreMenuLayout(ContextExtKt.getScreenOrientation(getContext()));
    }

    /**
     * pageLayout becomes the swipe content; the listener added here is removed in
     * onDetachedFromWindow.
     */
    private void setupSwipeBack() {
        setContentView(pageLayout);

        swipeBackHelper = new SwipeBackListener(this);
        addSwipeListener(this.swipeBackHelper);
    }

    /**
     * Applies layout, text color, background and back/home state in that order. The disable-back
     * setting and the first-page check can each hide the back button afterwards, and a stored
     * title wins over the configured one.
     */
    private void applyNavigationBar(String path) {
        setNavigationBarLayout(path);
        setNavigationBarTextStyle(getNavigationTextColor(path));
        setNavigationBarBackgroundColor(path);
        updateNavigationBack(path);

        if (appConfig.isDisableNavigationBack(path)) {
            navigationBar.hideBackButton(true);
        }

        if (pageStackChecker.isFirstPage(this)) {
            navigationBar.hideBackButton(false);
        }

        String title = navigationBarTitles.get(path);
        navigationBar.setTitle(title == null ? appConfig.getNavigationBarTitleText(path) : title);
    }

    /**
     * A home button appears only for the default style on a non-root path with no tab bar when
     * this is the first page; every other case hides it through resetNavigationBar.
     */
    private void updateNavigationBack(String path) {
        final int textColor = getNavigationTextColor(path);
        if (TextUtils.equals(getEffectiveNavigationStyle(path), "default") && !appConfig.isRootPath(path) && tabBarView == null) {
            if (pageStackChecker.isFirstPage(this)) {
                navigationBar.showHomeButton(getContext(), textColor);
                return;
            }
        }

        resetNavigationBar();
    }

    /**
     * Reapplies button style, button visibility, capsule visibility and attachment for one path;
     * onShow calls it because the capsule is shared.
     */
    private void applyCapsuleStyle(String path) {
        setCapsuleViewButtonStyle(getNavigationTextColor(path));
        capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(path), !appConfig.isHideNavigationBarCloseButton(path));
        updateCapsuleVisibility(getEffectiveNavigationStyle(path));
        navigationBar.setCapsuleView(capsuleView, null);
    }

    /**
     * Returns early when the effective style has not changed, which also skips the top layout and
     * console updates below. "custom" and "customV2" hide the bar, "default" shows it, and any
     * other value, null included, is stored as "hide".
     */
    private void setNavigationBarLayout(String path) {
        String lastStyle = navigationBar.getNavigationStyle();
        String style = getEffectiveNavigationStyle(path);
        if (!TextUtils.isEmpty(lastStyle) && lastStyle.equals(style)) {
            return;
        }

        final String custom = "custom";
        final String customV2 = "customV2";
        final String defaultStyle = "default";

        if (custom.equals(style) || customV2.equals(style)) {
            navigationBar.setNavigationStyle(style);
            // For a top tab bar on a tab page the bar turns INVISIBLE rather than GONE, so it
            // keeps the height the tab strip is laid out below.
            if (appConfig.isTopTabBar() && isTabPage(path)) {
                navigationBar.setVisibility(INVISIBLE);
            } else {
                navigationBar.setVisibility(GONE);
            }
        } else if (defaultStyle.equals(style)) {
            navigationBar.setNavigationStyle(defaultStyle);
            navigationBar.setVisibility(VISIBLE);
        } else {
            navigationBar.setNavigationStyle("hide");
            navigationBar.setVisibility(GONE);
        }

        FrameLayout topLayout = findViewById(R.id.top_layout);
        if (topLayout.getVisibility() != VISIBLE && appConfig.isTopTabBar() && isTabPage(path)) {
            topLayout.setVisibility(VISIBLE);
        }

        // The console is only told the new style when it currently sits inside this page's layout.
        if (usesContainerView) {
            VConsoleManager visualConsole = activity.finAppletContainer.getVConsoleManager();
            if (visualConsole.getConsoleView().getParent() == pageLayout) {
                visualConsole.setNavigationStyle(Objects.requireNonNull(navigationBar.getNavigationStyle()));
            }
        }
    }

    /**
     * The title becomes opaque white on a light text color and opaque black otherwise, so the
     * parsed color only picks between those two.
     */
    private void setNavigationBarTextStyle(int textColor) {
        if (ColorUtils.isLightColor(textColor)) {
            navigationBar.setTitleTextColor(ColorUtils.parseColor("#ffffffff"));
        } else {
            navigationBar.setTitleTextColor(ColorUtils.parseColor("#ff000000"));
        }
    }

    private void setNavigationBarBackgroundColor(String path) {
        int backgroundColor = getNavigationBackgroundColor(path);
        navigationBar.setBackgroundColor(backgroundColor);
    }

    /**
     * Float mode leaves the status bar alone. Landscape goes full screen; in portrait the default
     * style colors the status bar from the navigation colors, and any other style makes it
     * transparent over the page background color.
     */
    private void applyStatusBarColor(String path, @ColorInt int titleColor, @ColorInt int backgroundColor) {
        if (finAppConfig.isFloatModel()) {
            return;
        }

        final boolean isDefaultStyle = "default".equals(getEffectiveNavigationStyle(path));

        if (ContextExtKt.getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            WindowUtils.fullScreenOnBySystemUiFlags(activity);
        } else if (isDefaultStyle) {
            WindowUtils.setStatusBarColor(activity, titleColor, backgroundColor);
        } else {
            WindowUtils.setStatusBarTransparent(
                    activity,
                    ColorUtils.parseColor(appConfig.getBackgroundColor(activity, path))
            );
        }
    }

    /**
     * Null-safe relay of an open type to one page.
     */
    private void dispatchToPage(PageCore pageCore, String url, String openType) {
        if (pageCore == null) {
            return;
        }

        pageCore.setOpenType(url, openType);
    }

    /**
     * Sends the tap as JSON with index, the page path minus a trailing ".html" (so
     * "pages/home.html" becomes "pages/home") and the item text. If building fails, the error is
     * printed and whatever was already set is still sent.
     */
    private void notifyTabItemTap(int index, @NonNull TabItemInfo item) {
        final JSONObject data = new JSONObject();
        try {
            data.put("index", index);
            data.put("pagePath", StringsKt.removeSuffix(item.pagePath, ".html"));
            data.put("text", item.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The view id is read when this runs; after showPage it is the newly shown tab's id, in
        // the early branch of onTabItemClick it is the old page's.
        notifyServiceSubscribe("onTabItemTap", data.toString(), getWebViewId());
    }

    private void notifyServiceSubscribe(String event, String params, int viewId) {
        eventListener.notifyServiceSubscribeHandler(event, params, viewId);
    }

    /**
     * An index of -1 leaves the tab bar to select by path alone.
     */
    private void switchToPage(String url, String openType) {
        showPage(url, openType, -1);
    }

    /**
     * Selects the tab, then walks every child: the page whose tag path matches the URL path
     * becomes visible and current, and every other page has its refresh finished and is hidden. A
     * page with no URL loaded yet is launched through loadUrl2; a loaded one is restyled at once
     * and its DOM-ready handling replayed.
     */
    private void showPage(String url, String openType, int tabIndex) {
        final String urlPath = Uri.parse(url).getPath();
        if (tabBarView != null) {
            tabBarView.selectTab(urlPath, tabIndex);
        }

        final int childCount = webLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final PageCore pageCore = (PageCore) webLayout.getChildAt(index);
            final WebView webView = pageCore.getPageWebView();
            Object tag = webView.getTag();
            if (tag != null && TextUtils.equals(urlPath, Uri.parse(tag.toString()).getPath())) {
                pageCore.setPreload(false);
                pageCore.setVisibility(VISIBLE);
                this.currentPage = pageCore;
                if (usesContainerView) {
                    applyContainerMode(activity.finAppletContainer.getVConsoleManager());
                }

                if (TextUtils.isEmpty(webView.getUrl())) {
                    loadUrl2(url, openType);
                } else {
                    currentPath = url;
                    pageCore.setOpenType(openType);
                    setBackgroundColor(appConfig.getBackgroundColor(getContext(), url));
                    setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), url));
                    applyNavigationColors(url);
                    applyNavigationBar(url);
                    applyCapsuleStyle(url);
                    setRequestedOrientation(url);
                    // Replaying DOM content loaded tells the already loaded page it was shown
                    // again, under the open type set just above.
                    pageCore.onDomContentLoaded();

                    if (pageCore.pageWebView.isReady()) {
                        activity.finAppletContainer.notifyPageReady(url);
                    }
                }
            } else {
                pageCore.finRefreshLayout.finishRefresh();
                pageCore.setVisibility(GONE);
            }
        }

        // Runs after the loop so the effective style is read from the newly selected page.
        setTopLayout(url);
    }

    /**
     * Loads the tab at index unless its tag equals currentPath, then schedules the next index 100
     * ms later; with three tabs started at 0 the loads run at 0, 100 and 200 ms. Preload mode
     * calls preload, otherwise loadPage with "reLaunch" or "appLaunch".
     */
    private void preloadPage(final int index, final boolean reLaunch) {
        if (index >= webLayout.getChildCount()) {
            return;
        }

        final PageCore pageCore = (PageCore) webLayout.getChildAt(index);
        WebView webView = pageCore.getPageWebView();
        Object tag = webView.getTag();
        if (tag != null) {
            if (!TextUtils.equals(currentPath, tag.toString())) {
                pageCore.setPreload(true);
                if (!AppletHolder.INSTANCE.isPreloadMode()) {
                    pageCore.loadPage(reLaunch ? "reLaunch" : "appLaunch");
                } else {
                    pageCore.preload();
                }
            }
        }

        final int nextIndex = index + 1;
        if (nextIndex < webLayout.getChildCount()) {
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(nextIndex, reLaunch);
                }
            }, 100L);
        }
    }

    /**
     * Styles the chrome for path, then loads the matching child page; when no child matches,
     * nothing loads.
     */
    private void launchPage(String path, String openType) {
        setBackgroundColor(appConfig.getBackgroundColor(getContext(), path));
        setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), path));

        applyNavigationColors(path);
        applyNavigationBar(path);
        applyCapsuleStyle(path);

        // Orientation is not set here on "appLaunch"; onPublish sets it once that page reports
        // DOMContentLoaded.
        if (!"appLaunch".equals(openType)) {
            setRequestedOrientation(path);
        }

        PageCore pageCore = findPageByPath(path);
        if (pageCore != null) {
            pageCore.loadPage(openType);
        }
    }

    /**
     * Maps the timing name to an interpolator; an unknown or null name gives linear.
     */
    private TimeInterpolator createInterpolator(String timingFunc) {
        if ("easeInOut".equals(timingFunc)) {
            return new AccelerateDecelerateInterpolator();
        } else if ("easeIn".equals(timingFunc)) {
            return new AccelerateInterpolator();
        } else if ("easeOut".equals(timingFunc)) {
            return new DecelerateInterpolator();
        }
        return new LinearInterpolator();
    }

    /**
     * Turns refresh on for each listed view id, or for the current page when no ids are given.
     */
    private void enablePullDown(String params) {
        dispatchToWebViewIds(params, new Function0<Void>() {
            @Override
            public Void invoke() {
                enablePullDownCurrent();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer viewId) {
                enablePullDownById(viewId);
                return null;
            }
        });
    }

    private void enablePullDownCurrent() {
        if (currentPage == null) {
            return;
        }

        currentPage.enablePullDownRefresh();
    }

    private void enablePullDownById(int viewId) {
        PageCore page = findPageByViewId(viewId);
        if (page == null) {
            return;
        }

        page.enablePullDownRefresh();
    }

    /**
     * Turns refresh off for each listed view id, or for the current page when no ids are given.
     */
    private void disablePullDown(String params) {
        dispatchToWebViewIds(params, new Function0<Void>() {
            @Override
            public Void invoke() {
                disablePullDownCurrent();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer viewId) {
                disablePullDownById(viewId);
                return null;
            }
        });
    }

    private void disablePullDownCurrent() {
        if (currentPage == null) {
            return;
        }

        currentPage.disablePullDownRefresh();
    }

    private void disablePullDownById(int viewId) {
        PageCore page = findPageByViewId(viewId);
        if (page == null) {
            return;
        }

        page.disablePullDownRefresh();
    }

    /**
     * Empty params, a missing or empty "webviewIds" array, or JSON that fails to parse all fall
     * back to nullCB. Each entry is read with optInt and a default of -1, so
     * {"webviewIds":[3,"x"]} calls callback with 3 and then -1; an id matching no page is ignored
     * by the ById lookups.
     */
    private void dispatchToWebViewIds(String params, Function0<Void> nullCB, Function1<Integer, Void> callback) {
        if (TextUtils.isEmpty(params)) {
            nullCB.invoke();
            return;
        }

        try {
            final JSONArray viewIds = new JSONObject(params).optJSONArray("webviewIds");
            if (viewIds == null) {
                nullCB.invoke();
                return;
            }

            final int viewCount = viewIds.length();
            if (viewCount < 1) {
                nullCB.invoke();
                return;
            }

            for (int index = 0; index < viewCount; index++) {
                final int viewId = viewIds.optInt(index, -1);
                callback.invoke(viewId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            nullCB.invoke();
        }
    }

    /**
     * Returns 0 for a null web view; otherwise it casts to FinWebView to read the id.
     */
    private int getViewIdOf(FinUIWebView webView) {
        return webView == null ? 0 : ((FinWebView) webView).getViewId();
    }

    /**
     * Shows the back button in the current path's text color when shouldShowBack says so, and
     * hides it otherwise.
     */
    private void updateBackButton() {
        if (shouldShowBack()) {
            final int textColor = getNavigationTextColor(currentPath);
            navigationBar.showBackButton(getContext(), textColor, false);
        } else {
            navigationBar.hideBackButton(false);
        }
    }

    /**
     * An open HTML layer needs a back button even on the first page, since back then closes that
     * layer.
     */
    private boolean shouldShowBack() {
        if (isHtmlLayerShown()) {
            return true;
        }

        return !pageStackChecker.isFirstPage(this);
    }

    private boolean isTabPage(String path) {
        return appConfig.isTabPage(path);
    }

    /**
     * Returns the first child whose tag path equals the path part of the argument, ignoring
     * queries, so "pages/a?x=1" matches a tag of "pages/a"; null when none does.
     */
    private PageCore findPageByPath(String path) {
        final int childCount = webLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final PageCore pageCore = (PageCore) webLayout.getChildAt(index);
            WebView webView = pageCore.getPageWebView();
            Object tag = webView.getTag();
            if (tag != null && TextUtils.equals(Uri.parse(path).getPath(), Uri.parse(tag.toString()).getPath())) {
                return pageCore;
            }
        }

        return null;
    }

    private Boolean isDefaultStyle(String path) {
        return "default".equals(getEffectiveNavigationStyle(path));
    }

    /**
     * While the HTML web view shows, "custom" is treated as "default" so the overlay gets a
     * regular bar; "customV2" and every other style pass through unchanged.
     */
    private String getEffectiveNavigationStyle(String path) {
        final String navigationStyle = appConfig.getNavigationStyle(path);
        if (currentPage != null && currentPage.isHtmlWebViewVisible() && "custom".equals(navigationStyle)) {
            return "default";
        }

        return navigationStyle;
    }

    /**
     * Float mode always allows any orientation. Otherwise "landscape" and "auto" map to user
     * landscape and user rotation, and every other value, "portrait" included, locks to portrait.
     */
    private void setRequestedOrientation(String path) {
        if (appConfig == null) {
            return;
        }

        String orientation = appConfig.getPageOrientation(path);
        if (finAppConfig.isFloatModel()) {
            ((FinAppBaseActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            return;
        }

        switch (orientation) {
            case "landscape":
                ((FinAppBaseActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            case "auto":
                ((FinAppBaseActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            default:
                ((FinAppBaseActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * In portrait or float mode the menu is aligned to the top of content_layout; in landscape
     * that rule is removed. A menu not yet added is skipped.
     */
    private void updateMoreMenuLayout(int orientation) {
        if (!moreMenuAdded) {
            return;
        }

        moreMenu.onOrientationChanged(orientation);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();
        boolean floatModel = finAppConfig.isFloatModel();
        if (orientation == Configuration.ORIENTATION_PORTRAIT || floatModel) {
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.content_layout);
        } else {
            lp.removeRule(RelativeLayout.ALIGN_TOP);
        }

        moreMenu.setLayoutParams(lp);
    }

    /**
     * Passes orientation changes to the tab bar when one exists.
     */
    private void updateTabBarLayout(int orientation) {
        if (tabBarView == null) {
            return;
        }

        tabBarView.onOrientationChanged(orientation);
    }

    /**
     * Portrait uses the status bar height as the top margin and landscape uses 0; params are only
     * reset when the value changes, since setLayoutParams asks for a new layout.
     */
    private void updateNavigationMargin(int orientation) {
        // update top margin
        int statusBarHeight = orientation == Configuration.ORIENTATION_PORTRAIT ? ContextExtKt.getStatusBarHeight(getContext()) : 0;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) navigationBar.getLayoutParams();
        if (lp.topMargin != statusBarHeight) {
            lp.topMargin = statusBarHeight;
            navigationBar.setLayoutParams(lp);
        }
    }

    /**
     * The capsule layout lives in the activity, not in this view, so it is found through the
     * activity and given the same status-bar margin rule.
     */
    private void updateCapsuleMargin(int orientation) {
        // update top margin
        View capsuleLayout = activity.findViewById(R.id.capsuleLayout);
        int statusBarHeight = orientation == Configuration.ORIENTATION_PORTRAIT ? ContextExtKt.getStatusBarHeight(getContext()) : 0;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) capsuleLayout.getLayoutParams();
        if (lp.topMargin != statusBarHeight) {
            lp.topMargin = statusBarHeight;
            capsuleLayout.setLayoutParams(lp);
        }
    }

    /**
     * Ignored until the page web view is ready. The keyboard is hidden first; the host process
     * handler may consume the click by returning true, and otherwise the menu is built on first
     * use and toggled.
     */
    public void onMoreMenuClick() {
        if (!currentPage.getPageWebView().isReady()) {
            return;
        }

        KeyboardUtils.hideKeyboard(activity, null);

        if (processHandler != null &&
                processHandler.onNavigationBarMoreButtonClicked(activity, finAppConfig.getAppId())) {
            return;
        }

        setupMoreMenu();
        moreMenu.toggle();
    }

    /**
     * An open more menu is closed first and consumes the back press; otherwise the current page
     * decides, and with no page the press is not consumed.
     */
    public boolean handleBackPressed() {
        if (moreMenu.isShown()) {
            moreMenu.toggle();
            return true;
        } else {
            return currentPage != null && currentPage.onBackPressed();
        }
    }

    /**
     * Marks this view hidden before telling the current page, which stops a running title
     * animation from changing the status bar or capsule.
     */
    public void onHide() {
        hidden = true;
        currentPage.onHide();
    }

    /**
     * Reapplies this page's capsule style, because the capsule is shared, and moves the shared
     * console view from its old parent into pageLayout below the navigation bar, updating its HTML
     * and style state, before telling the current page it is shown.
     */
    public void onShow() {
        hidden = false;

        applyCapsuleStyle(currentPath);

        if (usesContainerView) {
            VConsoleManager visualConsole = activity.finAppletContainer.getVConsoleManager();
            View consoleView = visualConsole.getConsoleView();
            ViewParent parent = consoleView.getParent();
            if (parent != pageLayout) {
                applyContainerMode(visualConsole);
                if (parent != null) {
                    ((ViewGroup) parent).removeView(consoleView);
                }

                String navigationStyle = navigationBar.getNavigationStyle();
                if (navigationStyle != null) {
                    visualConsole.setNavigationStyle(navigationStyle);
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.BELOW, R.id.navigation_bar);
                pageLayout.addView(consoleView, lp);
            }
        }

        currentPage.onShow();
    }

    public PageCore getCurrentPageCore() {
        return currentPage;
    }

    /**
     * Swipe-back is off while an HTML layer is open, even where the base class would allow it.
     */
    @Override
    public boolean canSwipeBack() {
        return super.canSwipeBack() && !isHtmlLayerShown();
    }

    @Override
    public boolean isFirstPage() {
        return pageStackChecker.isFirstPage(this);
    }

    /**
     * On the first page the back button is hidden and the swipe gesture follows the UI config,
     * where disableSlideCloseAppletGesture turns it off.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FinAppTrace.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));

        if (pageStackChecker.isFirstPage(this)) {
            navigationBar.hideBackButton(false);
            FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
            setEnableGesture(!(uiConfig != null && uiConfig.isDisableSlideCloseAppletGesture()));
        }
    }

    /**
     * Stores the message that showConfirmDialog will display; it stays until clearDialogMessage is
     * called.
     */
    public void setDialogMessage(@NotNull String msg) {
        this.dialogMessage = msg;
    }

    @Override
    public void clearDialogMessage() {
        this.dialogMessage = null;
    }

    public boolean hasDialogMessage() {
        return this.dialogMessage != null;
    }

    /**
     * Shows nothing when no message is set. OK runs onContinueCB, Cancel only dismisses, and the
     * message is not cleared here.
     */
    public void showConfirmDialog(DialogInterface.OnClickListener onContinueCB) {
        if (!hasDialogMessage()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(android.R.string.ok, onContinueCB);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Enabling on the first page still honours the config flag, because swiping there would close
     * the applet; other pages enable freely, and disabling always passes through.
     */
    @Override
    public void setEnableGesture(boolean enableGesture) {
        if (enableGesture) {
            if (pageStackChecker.isFirstPage(this)) {
                FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
                boolean e = !(uiConfig != null && uiConfig.isDisableSlideCloseAppletGesture());
                super.setEnableGesture(e);
            } else {
                super.setEnableGesture(true);
            }
        } else {
            super.setEnableGesture(false);
        }
    }

    /**
     * Parses the color once and applies it to both the current page and its refresh header when
     * that header is a View, so the pull-down area matches the page.
     */
    public void setBackgroundColor(String color) {
        if (currentPage == null) {
            return;
        }

        final int backgroundColor = ColorUtils.parseColor(color);
        currentPage.setBackgroundColor(backgroundColor);

        RefreshHeader refreshHeader = currentPage.finRefreshLayout.getHeader();
        if (refreshHeader instanceof View) {
            ((View) refreshHeader).setBackgroundColor(backgroundColor);
        }
    }

    /**
     * The header text takes the parsed color. The spinner gets the first color pair only for the
     * exact string "#99ffffff" and the second pair for anything else, case and format included.
     */
    public void setBackgroundTextStyle(String textColor) {
        if (currentPage == null) {
            return;
        }

        RefreshHeader refreshHeader = currentPage.finRefreshLayout.getHeader();
        if (refreshHeader instanceof DefaultRefreshHeader) {
            final DefaultRefreshHeader defaultRefreshHeader = (DefaultRefreshHeader) refreshHeader;
            defaultRefreshHeader.getTextView().setTextColor(ColorUtils.parseColor(textColor));

            final ChrysanthemumView chrysanthemumView = defaultRefreshHeader.getChrysanthemumView();
            if (TextUtils.equals(textColor, "#99ffffff")) {
                chrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"));
            } else {
                chrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"));
            }
        }
    }

    /**
     * A stored override wins; Integer.MIN_VALUE + 1 marks "none found". The fallback maps "black"
     * to "#000000" and "white" to "#ffffff" and parses any other config value as given, so "white"
     * yields opaque white.
     */
    public int getNavigationTextColor(String path) {
        int textColor = Integer.MIN_VALUE + 1;
        if (navigationBarStyles != null && navigationBarStyles.containsKey(path)) {
            final NavigationBarColor style = navigationBarStyles.get(path);
            if (style != null) {
                textColor = style.getTextColor();
            }
        }

        if (textColor == Integer.MIN_VALUE + 1) {
            final String t = appConfig.getNavigationBarTextStyle(getContext(), path);
            textColor = ColorUtils.parseColor(
                    "black".equals(t) ? "#000000" :
                            "white".equals(t) ? "#ffffff" :
                                    t
            );
        }
        return textColor;
    }

    /**
     * Same lookup as the text color, except that any non-null config value not starting with "#"
     * becomes "#ffffff"; "red" parses as white, while null is passed to parseColor unchanged.
     */
    public int getNavigationBackgroundColor(String path) {
        int backgroundColor = Integer.MIN_VALUE + 1;
        if (navigationBarStyles != null && navigationBarStyles.containsKey(path)) {
            final NavigationBarColor style = navigationBarStyles.get(path);
            if (style != null) {
                backgroundColor = style.getBackgroundColor();
            }
        }

        if (backgroundColor == Integer.MIN_VALUE + 1) {
            final String t = appConfig.getNavigationBarBackgroundColor(getContext(), path);
            backgroundColor = ColorUtils.parseColor(
                    "black".equals(t) ? "#000000" :
                            "white".equals(t) ? "#ffffff" :
                                    t != null && !t.startsWith("#") ? "#ffffff" :
                                            t
            );
        }
        return backgroundColor;
    }

    /**
     * Recomputes both navigation colors for the path and pushes them to the status bar.
     */
    public void applyNavigationColors(String path) {
        applyStatusBarColor(path, getNavigationTextColor(path), getNavigationBackgroundColor(path));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FinAppTrace.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));
        // Hides the soft keyboard tied to this view's window as the page leaves the screen.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // This pairs with addSwipeListener in setupSwipeBack, which only runs from the
        // constructor.
        removeSwipeListener(this.swipeBackHelper);
    }

    // Callback from subview.
    @Override
    public void onPublish(@NotNull PageCore pageCore, String event, String params, String viewIds) {
        // Only DOMContentLoaded is acted on. For "appLaunch" the orientation is set now, because
        // launchPage skipped it. The first such event, after a one-second delay, sets tabDomReady
        // and, when the selected tab's path differs from the current path, sends a switchTab
        // through the container; both callback forms call switchTab.
        final FinPageWebView pageWebView = pageCore.getPageWebView();
        FinAppTrace.d(
                "Page", String.format(
                        "view@%s publish(), event=%s, params=%s, viewIds=%s",
                        getViewIdOf(pageWebView),
                        event,
                        params,
                        viewIds));

        if ("custom_event_DOMContentLoaded".equals(event)) { // startup of web
            FinAppTrace.d("Page", "custom_event_DOMContentLoaded");
            if ("appLaunch".equals(pageCore.getOpenType())) {
                setRequestedOrientation(currentPath);
            }

            if (!tabDomReady) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabDomReady = true;

                        if (tabBarView != null) {
                            final TabItemView tabItemView = tabBarView.getCurrentTabItemView();
                            if (tabItemView != null) {
                                final String pagePath = tabItemView.getPagePath();
                                final String path = Uri.parse(currentPath).getPath();
                                if (!TextUtils.equals(pagePath, path)) {
                                    activity.finAppletContainer.handleApiEvent(
                                            new FinAppletApiEvent(
                                                    "switchTab",
                                                    pagePath,
                                                    false,
                                                    new ApiEventCallback() {
                                                        @Override
                                                        public boolean onApiEvent(@NotNull FinAppletApiEvent event) {
                                                            switchTab(pagePath);
                                                            return true;
                                                        }
                                                    }
                                            ),
                                            new Function0<Unit>() {
                                                @Override
                                                public Unit invoke() {
                                                    switchTab(pagePath);
                                                    return null;
                                                }
                                            });
                                }
                            }
                        }
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Insert reapplies all chrome, because the effective style can turn "custom" into "default";
     * remove re-lays out the bar, capsule visibility and top layout without recomputing colors.
     * Pull-down actions use the params' webviewIds, and every other action is only logged.
     */
    @Override
    public void onInvoke(@NotNull PageCore pageCore, String action, String params, String callbackIds) {
        final int viewId = getViewIdOf(pageCore.getPageWebView());
        FinAppTrace.d(
                "Page",
                String.format(
                        "view@%s invoke(), event=%s, params=%s, callbackIds=%s",
                        viewId,
                        action,
                        params,
                        callbackIds));

        if ("insertHTMLWebView".equals(action)) {
            applyNavigationColors(currentPath);
            applyNavigationBar(currentPath);
            applyCapsuleStyle(currentPath);
            setTopLayout(currentPath);
            if (usesContainerView) {
                VConsoleManager visualConsole = activity.finAppletContainer.getVConsoleManager();
                if (visualConsole.getConsoleView().getParent() == pageLayout) {
                    visualConsole.onHtmlWebViewInserted();
                }
            }
        } else if ("removeHTMLWebView".equals(action)) {
            setNavigationBarLayout(currentPath);
            updateCapsuleVisibility(getEffectiveNavigationStyle(currentPath));
            setTopLayout(currentPath);
            if (usesContainerView) {
                VConsoleManager visualConsole = activity.finAppletContainer.getVConsoleManager();
                if (visualConsole.getConsoleView().getParent() == pageLayout) {
                    visualConsole.onHtmlWebViewRemoved();
                }
            }
        } else if ("enablePullDownRefresh".equals(action)) {
            enablePullDown(params);
        } else if ("disablePullDownRefresh".equals(action)) {
            disablePullDown(params);
        }
    }

    /**
     * Hands a native callback result to the current page; ignored when there is no page.
     */
    public void sendCallback(String result, ICallback callback) {
        if (currentPage == null) {
            return;
        }

        currentPage.setNativeViewCallback(result, callback);
    }

    /**
     * Relays an event into the given page's web view; a null page is skipped.
     */
    public void sendSubscribeEvent(PageCore pageCore, String event, String params) {
        if (pageCore == null) {
            return;
        }

        pageCore.subscribeHandler(event, params);
    }

    /**
     * Before tabDomReady a tap only changes the selection and reports the tap. Afterwards a
     * switchTab event goes to the container; both its event callback and the fallback show the
     * tab, then report the tap, so either path the container takes ends the same way.
     */
    @Override
    public void onTabItemClick(final int index, final TabItemInfo item) {
        if (item == null) {
            return;
        }

        final String pagePath = item.pagePath;
        if (!tabDomReady) {
            if (tabBarView != null) {
                tabBarView.selectTab(pagePath, index);
                notifyTabItemTap(index, item);
            }
            return;
        }

        activity.finAppletContainer.handleApiEvent(
                new FinAppletApiEvent(
                        "switchTab",
                        pagePath,
                        false,
                        new ApiEventCallback() {
                            @Override
                            public boolean onApiEvent(@NotNull FinAppletApiEvent event) {
                                showPage(pagePath, "switchTab", index);
                                notifyTabItemTap(index, item);
                                return true;
                            }
                        }),
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        showPage(pagePath, "switchTab", index);
                        notifyTabItemTap(index, item);
                        return null;
                    }
                });
    }

    /**
     * Shows an already created tab page; switchToPage passes no explicit tab index.
     */
    public void switchTab(String path) {
        switchToPage(path, "switchTab");
    }

    /**
     * Gives false unless the current path is itself a tab page; then reports whether a child
     * matches the given path by path part.
     */
    public boolean hasTabPage(String path) {
        if (appConfig.isTabPage(currentPath)) {
            if (findPageByPath(path) == null) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some child page's web view has this id.
     */
    public boolean hasWebView(int viewId) {
        if (findPageByViewId(viewId) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each page whose id appears in viewIds gets the event once, even if its id is listed twice,
     * thanks to the break; null or empty ids send nothing.
     */
    public void subscribeToViews(String event, String params, int[] viewIds) {
        FinAppTrace.d("Page", String.format("subscribeHandler('%s',%s)", event, params));
        if (viewIds == null || viewIds.length == 0) {
            return;
        }

        final int childCount = webLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final PageCore pageCore = (PageCore) webLayout.getChildAt(index);
            final FinWebView webView = pageCore.getPageWebView();
            for (int viewId : viewIds) {
                if (viewId == webView.getViewId()) {
                    sendSubscribeEvent(pageCore, event, params);
                    break;
                }
            }
        }
    }

    /**
     * Delivers to matching pages exactly as subscribeToViews does, only under a different log tag.
     */
    public void webSubscribeToViews(String event, String params, int[] viewIds) {
        FinAppTrace.d("Page", String.format("webSubscribeHandler('%s',%s)", event, params));
        if (viewIds == null || viewIds.length == 0) return;

        final int childCount = webLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final PageCore pageCore = (PageCore) webLayout.getChildAt(index);
            final FinWebView webView = pageCore.getPageWebView();
            for (int viewId : viewIds) {
                if (viewId == webView.getViewId()) {
                    sendSubscribeEvent(pageCore, event, params);
                    break;
                }
            }
        }
    }

    /**
     * Builds a JavaScript call with the event in quotes and params and viewId inserted as given;
     * event "onX", params {"a":1}, viewId 5 give subscribeHandler('onX',{"a":1},5). It runs in the
     * current page's HTML layout, so params must already be valid JavaScript.
     */
    public void webSubscribeCallback(String event, String params, int viewId, ValueCallback<String> valueCallback) {
        if (currentPage == null) {
            return;
        }

        FinAppTrace.d("Page", String.format("page webSubscribeCallBackHandler('%s',%s,%s)", event, params, viewId));
        String script = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", event, params, viewId);
        currentPage.getHtmlWebLayout().evaluateJavascript(script, valueCallback);
    }

    /**
     * A tab page is shown at once, then the other tabs load one by one from index 0 after 100 ms;
     * any other path is launched through loadUrl2. Either way the back-to-home flag is cleared.
     */
    public void onAppLaunch(String path) {
        FinAppTrace.d("Page", String.format("onAppLaunch view@%s (%s)", getWebViewId(), path));

        if (isTabPage(path)) {
            switchToPage(path, "appLaunch");
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, false);
                }
            }, 100L);
        } else {
            loadUrl2(path, "appLaunch");
        }

        appConfig.setShowBackToHomePage(false);
    }

    /**
     * Mirrors onAppLaunch with "reLaunch", but clears the back-to-home flag only when the path is
     * the root path.
     */
    public void onReLaunch2(String path) {
        FinAppTrace.d("Page", String.format("Page route onReLaunch view@%s onReLaunch(%s)", getWebViewId(), path));

        if (isTabPage(path)) {
            switchToPage(path, "reLaunch");
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, true);
                }
            }, 100L);
        } else {
            loadUrl2(path, "reLaunch");
        }

        if (appConfig.isRootPath(path)) {
            appConfig.setShowBackToHomePage(false);
        }
    }

    public void onNavigateTo(String path) {
        FinAppTrace.d("Page", String.format("Page route onNavigateTo view@%s, url:%s", getWebViewId(), path));
        loadUrl2(path, "navigateTo");
    }

    /**
     * Hides the tab bar before loading, since the redirected page replaces the tab view.
     */
    public void onRedirectTo(String path) {
        FinAppTrace.d("Page", String.format("Page route onRedirectTo view@%s, url:%s", getWebViewId(), path));
        if (tabBarView != null) {
            tabBarView.setVisibility(GONE);
        }
        loadUrl2(path, "redirectTo");
    }

    public boolean canWebViewGoBack() {
        return currentPage.canGoBack();
    }

    /**
     * Replays DOM content loaded under "navigateBack" so the page learns it is on top again, then
     * reapplies the colors and orientation for currentPath.
     */
    public void onNavigateBack() {
        FinAppTrace.d("Page", String.format("Page route onNavigateBack view@%s", getWebViewId()));
        if (currentPage != null) {
            currentPage.setOpenType("navigateBack");
            currentPage.onDomContentLoaded();
        }

        applyNavigationColors(currentPath);
        setRequestedOrientation(currentPath);
    }

    /**
     * An empty path is ignored. currentPath is set now, but the posted runnable reads currentPath
     * when it runs, so a later call made before it runs makes both runnables launch the later
     * path.
     */
    public void loadUrl2(String path, final String openType) {
        FinAppTrace.d("Page", String.format("loadUrl(%s, %s) view@%s", path, openType, getWebViewId()));
        if (TextUtils.isEmpty(path)) {
            return;
        }

        currentPath = path;
        post(new Runnable() {
            @Override
            public void run() {
                launchPage(currentPath, openType);
            }
        });
    }

    /**
     * Saving the title under currentPath lets applyNavigationBar restore it when this path is
     * shown again.
     */
    public void setNavigationBarTitle(String title) {
        FinAppTrace.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));
        navigationBarTitles.put(currentPath, title);
        navigationBar.setTitle(title);
    }

    /**
     * Cancels any running title animation first. Only the default style with a positive duration
     * animates; otherwise the colors are set at once and stored as the path's override.
     */
    public void animateNavigationBar(final String textColorStr, final String backgroundColor, final int duration, final String timingFunc) {
        if (titleAnimator != null) {
            titleAnimator.cancel();
        }

        final int textColor = ColorUtils.parseColor(textColorStr);
        final int bgColor = ColorUtils.parseColor(backgroundColor);
        if (isDefaultStyle(currentPath) && duration > 0) {
            // Start colors come from the previous override, or from config: text is white only for
            // "white" and black otherwise, and the background is parsed from the configured value.
            final NavigationBarColor lastStyle = navigationBarStyles.get(currentPath);
            // The placeholder colors are replaced straight away by the start colors; the entry is
            // stored first so color getters see the in-progress values on every frame.
            final NavigationBarColor style = new NavigationBarColor(-1, -1);
            navigationBarStyles.put(currentPath, style);

            int start = lastStyle != null ?
                    lastStyle.getTextColor() :
                    "white".equals(appConfig.getNavigationBarTextStyle(getContext(), currentPath)) ? Color.WHITE : Color.BLACK;
            style.setTextColor(start);

            PropertyValuesHolder titleTextColor = PropertyValuesHolder.ofInt("titleTextColor", start, textColor);
            titleTextColor.setEvaluator(new ArgbEvaluator());

            start = lastStyle != null ?
                    lastStyle.getBackgroundColor() :
                    ColorUtils.parseColor(appConfig.getNavigationBarBackgroundColor(getContext(), currentPath));
            style.setBackgroundColor(start);

            PropertyValuesHolder backgroundColorHolder = PropertyValuesHolder.ofInt("backgroundColor", start, bgColor);
            backgroundColorHolder.setEvaluator(new ArgbEvaluator());

            titleAnimator = ObjectAnimator.ofPropertyValuesHolder(navigationBar, titleTextColor, backgroundColorHolder);
            titleAnimator.setDuration(duration);
            titleAnimator.setInterpolator(createInterpolator(timingFunc));
            titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (animation == null) {
                        return;
                    }

                    int textColor = (int) animation.getAnimatedValue("titleTextColor");
                    int backgroundColor = (int) animation.getAnimatedValue("backgroundColor");
                    style.setTextColor(textColor);
                    style.setBackgroundColor(backgroundColor);

                    // The status bar follows each frame only while visible and in portrait, since
                    // landscape runs full screen.
                    if (!hidden && ContextExtKt.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                        WindowUtils.setStatusBarColor(activity, textColor, backgroundColor);
                    }
                }
            });
            titleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android calls onAnimationEnd after cancel too, so a replaced animation also
                    // reaches this block while the page is visible.
                    if (hidden) {
                        return;
                    }

                    // The capsule style checks the exact string "#ffffff", not the parsed color,
                    // so "#FFFFFF" or "white" give the dark style.
                    if ("#ffffff".equals(textColorStr)) {
                        capsuleView.setButtonStyle("light");
                    } else {
                        capsuleView.setButtonStyle("dark");
                    }
                    applyNavigationColors(currentPath);
                    updateNavigationBack(currentPath);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            titleAnimator.start();
        } else {
            navigationBar.setTitleTextColor(textColor);
            navigationBar.setBackgroundColor(bgColor);

            if ("#ffffff".equals(textColorStr)) {
                capsuleView.setButtonStyle("light");
            } else {
                capsuleView.setButtonStyle("dark");
            }

            final NavigationBarColor style = new NavigationBarColor(textColor, bgColor);
            navigationBarStyles.put(currentPath, style);
            applyNavigationColors(currentPath);
        }
    }

    public void showNavigationLoading() {
        navigationBar.showLoading();
    }

    public void hideNavigationLoading() {
        navigationBar.hideLoading();
    }

    /**
     * Shows or hides a toast with the title on the current page; false only when there is no page.
     */
    public boolean publishToPage(boolean isShow, String title) {
        if (currentPage == null) {
            return false;
        }

        currentPage.showToast(isShow, title);
        return true;
    }

    /**
     * Same as publishToPage for the page with the given view id; false when no page has it.
     */
    public boolean publishToPageById(int viewId, boolean isShow, String title) {
        PageCore page = findPageByViewId(viewId);
        if (page == null) {
            return false;
        }

        page.showToast(isShow, title);
        return true;
    }

    /**
     * Calls hideToast on the current page; false only when there is no page.
     */
    public boolean stopPullDownCurrent() {
        if (currentPage == null) {
            return false;
        }

        currentPage.hideToast();
        return true;
    }

    /**
     * Calls hideToast on the page with the given view id; false when no page matches.
     */
    public boolean stopPullDownById(int viewId) {
        PageCore page = findPageByViewId(viewId);
        if (page == null) {
            return false;
        }

        page.hideToast();
        return true;
    }

    /**
     * Starts an automatic refresh only when the page is enabled and not already refreshing, but
     * returns true whenever a page exists.
     */
    public boolean startPullDownCurrent() {
        if (currentPage == null) {
            return false;
        }

        if (currentPage.isEnabled() && !currentPage.finRefreshLayout.isRefreshing()) {
            currentPage.finRefreshLayout.autoRefresh(true);
        }
        return true;
    }

    /**
     * Same rule as startPullDownCurrent, applied to the page with this view id.
     */
    public boolean startPullDownById(int viewId) {
        PageCore page = findPageByViewId(viewId);
        if (page == null) {
            return false;
        }

        if (page.isEnabled() && !page.finRefreshLayout.isRefreshing()) {
            page.finRefreshLayout.autoRefresh(true);
        }
        return true;
    }

    /**
     * Finishes only a refresh that is running; true whenever a page exists.
     */
    public boolean endPullDownCurrent() {
        if (currentPage == null) {
            return false;
        }

        if (currentPage.finRefreshLayout.isRefreshing()) {
            currentPage.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    /**
     * Same rule as endPullDownCurrent, applied to the page with this view id.
     */
    public boolean endPullDownById(int viewId) {
        PageCore page = findPageByViewId(viewId);
        if (page == null) {
            return false;
        }

        if (page.finRefreshLayout.isRefreshing()) {
            page.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    /**
     * Gives 0 when there is no current page.
     */
    public int getWebViewId() {
        return currentPage == null ? 0 : getViewIdOf(currentPage.getPageWebView());
    }

    public String getPagePath() {
        return currentPath;
    }

    /**
     * Snapshots the HTML web view while it is visible, otherwise the page web view, optionally
     * compressed.
     */
    public Bitmap captureScreenshot(boolean compressImage) {
        final View webView =
                currentPage != null && currentPage.isHtmlWebViewVisible() ?
                        currentPage.getHtmlWebLayout().getWebView() :
                        currentPage.getPageWebView();
        return BitmapKt.snapshot(webView, compressImage);
    }

    /**
     * Lets the HTML layer handle back first; if it does not consume the press, the current page is
     * told to hide. The result says whether the layer consumed it.
     */
    public boolean goBackHtml() {
        if (currentPage == null) {
            return false;
        }

        final FinHTMLWebLayout htmlWebLayout = currentPage.getHtmlWebLayout();
        final boolean isConsumed = htmlWebLayout.onBackPressed();
        if (!isConsumed) {
            currentPage.onHide();
        }
        return isConsumed;
    }

    public boolean isHtmlLayerShown() {
        return currentPage != null && currentPage.getHtmlWebLayout().isWebViewShown();
    }

    public void resetNavigationBar() {
        navigationBar.hideHomeButton();
    }

    public boolean isTabPageCurrent() {
        return isTabPage(currentPath);
    }

    /**
     * Gives 0 without a tab bar, and also before the bar has been laid out, as getHeight is 0
     * until then.
     */
    public int getTabBarHeight() {
        return tabBarView == null ? 0 : tabBarView.getHeight();
    }

    public void setTabItemText(int index, String text) {
        if (tabBarView == null) {
            return;
        }

        tabBarView.setTabItemText(index, text);
    }

    public void setTabItemVisible(int index, boolean visible) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.setTabItemVisible(index, visible);
    }

    /**
     * The bar is shown or removed from layout with VISIBLE or GONE.
     */
    public void setTabBarVisible(boolean visible, boolean isAnim) {
        if (tabBarView == null) {
            return;
        }

        tabBarView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTabItemStyle(String iconNormalColor, String iconSelectedColor, String bgColor, String borderColor) {
        if (tabBarView == null) {
            return;
        }

        tabBarView.setTabBarStyle(iconNormalColor, iconSelectedColor, bgColor, borderColor);
    }

    public void setTabItemContent(int index, String text, String iconPath, String selectedIconPath) {
        if (tabBarView == null) {
            return;
        }

        tabBarView.setTabBarItem(index, text, iconPath, selectedIconPath);
    }

    public String getHtmlWebViewUrl() {
        return currentPage == null ? null : currentPage.getHtmlWebViewUrl();
    }

    public String getHtmlWebViewUserAgent() {
        return currentPage == null ? null : currentPage.getHtmlWebViewUserAgent();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden cover takes no space.
     */
    public void setCoverVisibility(boolean visible) {
        if (coverLayout == null) {
            return;
        }
        if (visible) {
            coverLayout.setVisibility(VISIBLE);
        } else {
            coverLayout.setVisibility(GONE);
        }
    }

    /**
     * Forwards the activity result to the current page's HTML layout.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentPage == null) {
            return;
        }
        currentPage.getHtmlWebLayout().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scans the children in order and returns the first page whose web view has this id, or null.
     */
    public PageCore findPageByViewId(int viewId) {
        final int childCount = webLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final PageCore pageCore = (PageCore) webLayout.getChildAt(index);
            final FinWebView pageWebView = (FinWebView) pageCore.getPageWebView();
            if (pageWebView.getViewId() == viewId) {
                return pageCore;
            }
        }
        return null;
    }

    public Boolean isCurrentDefaultStyle() {
        return isDefaultStyle(currentPath);
    }

    /**
     * Applies an orientation change to the menu, tab bar and both status-bar margins; the console
     * is updated only while it sits in this page's layout.
     */
    public void updateLayoutForMode(int orientation) {
        updateMoreMenuLayout(orientation);
        updateTabBarLayout(orientation);
        updateNavigationMargin(orientation);
        updateCapsuleMargin(orientation);

        if (usesContainerView) {
            VConsoleManager visualConsole = activity.finAppletContainer.getVConsoleManager();
            View consoleView = visualConsole.getConsoleView();
            ViewParent parent = consoleView.getParent();
            if (parent == pageLayout) {
                visualConsole.onOrientationChanged(orientation);
            }
        }
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Animates the page web view's scrollY to destY over duration ms, and notifies the page right
     * after the animation starts rather than when it ends.
     */
    public void scrollPageTo(int destY, int duration, String callbackKey) {
        if (currentPage == null) {
            return;
        }

        FinPageWebView pageWebView = currentPage.getPageWebView();
        ObjectAnimator.ofInt(pageWebView, "scrollY", destY)
                .setDuration(duration)
                .start();

        currentPage.notifyPageScrollTo(callbackKey);
    }

    public void showForwardMenu() {
        moreMenu.setShowForwardMenuByAppletApi(true);
    }

    public void hideForwardMenu() {
        moreMenu.setShowForwardMenuByAppletApi(false);
    }

    /**
     * Gives a boxed value, null when no menu object exists.
     */
    public Boolean getMoreMenuShown() {
        return moreMenu != null ? moreMenu.isMenuShown() : null;
    }

    public Pair<Integer, Integer> getSelectedTextRange() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.getSelectedTextRange();
    }

    /**
     * Refreshes every child page, hidden tab pages included.
     */
    public void refreshAllPages() {
        final int count = webLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            PageCore pageCore = (PageCore) webLayout.getChildAt(i);
            pageCore.refresh();
        }
    }

    /**
     * Implemented by the owner of the page stack to say whether a given PageView is the first
     * page; that answer drives the back and home buttons and the swipe-close gesture.
     */
    public interface PageStackChecker {

        boolean isFirstPage(PageView pageView);
    }
}
