/*
 * Builds the JSON system-info objects sent to applets: device identity, locale, font scale, and
 * screen, window, safe-area and bar sizes. The constructor caches values fixed at run time,
 * including density and the status bar height in dp. The getters re-read locale, orientation and
 * the current page on each call. getSystemInfo describes only the current orientation, while
 * getSystemInfoSync returns a vertical and a horizontal block, swapping width and height for the
 * orientation not in use. The context must be a FinAppHomeActivity, because the bar and screen
 * helpers cast it to reach the current page and container.
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.pagecore.AppletPageView;
import com.syvonix.lib.applet.ext.screen.ScreenKt;
import com.syvonix.lib.applet.utils.AppUtils;
import com.syvonix.lib.applet.utils.ThemeUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoHelper {

    /**
     * Status bar height in dp, fixed at construction; for example, 72 px at density 3 gives 24.
     */
    private int statusBarHeight;
    /**
     * Display density, used throughout to divide pixel sizes into dp.
     */
    private float pixelRatio;
    private Context context;
    private Resources resources;
    private String brand;
    private String model;
    private String system;
    private String platform;
    private String version;
    private String sdkVersion;
    private String runtimeSdkVersion;
    /**
     * True on full-screen devices. The real-size helpers then add the status bar height back
     * before clamping.
     */
    private boolean hasNotch;

    public SystemInfoHelper(@NonNull Context context) {
        this.context = context;
        this.resources = context.getResources();
        this.pixelRatio = resources.getDisplayMetrics().density;
        // The int cast truncates, so 73 px at density 3 yields 24, not 24.33.
        this.statusBarHeight = (int) (ScreenKt.getStatusBarHeightInPixel(context) / pixelRatio);
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.system = CommonKt.getAndroidSystemVersion();
        this.platform = "android";
        this.version = AppUtils.getAppVersionName(context);
        this.runtimeSdkVersion = "2.36.3";
        this.hasNotch = ScreenKt.isFullScreenDevice(context);
    }

    public JSONObject getSystemInfo() {
        try {
            // Re-read on each call, so the result carries the data source's current framework
            // version.
            sdkVersion = FinAppDataSource.INSTANCE.getFrameworkVersion();
            Configuration configuration = resources.getConfiguration();
            Locale locale;
            // Before API 24 only the single deprecated locale exists. Later versions prefer the
            // first entry of the locale list and fall back to the deprecated field when the list
            // is empty.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                locale = configuration.locale;
            } else {
                locale = configuration.getLocales().isEmpty() ? configuration.locale : configuration.getLocales().get(0);
            }
            // Only the language code is reported, for example "en" for en-US. A null locale falls
            // back to zh-CN.
            String language = locale == null ? "zh-CN" : locale.getLanguage();
            float fontSize = configuration.fontScale;
            int orientation = ScreenKt.getScreenOrientation(context);

            // In portrait with the default navigation bar, this is the status bar height. In
            // landscape or with custom navigation it is 0, and the safe area top uses this value.
            int statusBarH = getTopInset(orientation);
            int tabBarH = getTabBarHeight();
            int navBarH = getNavBarHeight();
            JSONObject screenSize = buildScreenSize(orientation);
            int screenWidth = screenSize.optInt("screenWidth");
            int screenHeight = screenSize.optInt("screenHeight");
            int windowWidth = screenSize.optInt("windowWidth");
            int windowHeight = screenSize.optInt("windowHeight");

            JSONObject safeArea = new JSONObject();
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", statusBarH);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            // The safe area spans the full screen width and starts below the top inset; for
            // example, 800 high with a 24 inset gives height 776.
            safeArea.put("height", screenHeight - statusBarH);

            JSONObject result = new JSONObject();
            result.put("bundleId", context.getPackageName());
            result.put("brand", brand);
            result.put("model", model);
            result.put("pixelRatio", pixelRatio);
            result.put("language", language);
            result.put("version", version);
            result.put("system", system);
            result.put("platform", platform);
            result.put("fontSizeSetting", fontSize);
            result.put("SDKVersion", sdkVersion);
            result.put("runtimeSDKVersion", runtimeSdkVersion);
            result.put("inFinChat", true);
            result.put("windowHeight", windowHeight);
            result.put("windowWidth", windowWidth);
            result.put("safeArea", safeArea);
            result.put("screenHeight", screenHeight);
            result.put("screenWidth", screenWidth);
            result.put("tabBarHeight", tabBarH);
            // Always reports the cached dp status bar height, even when the safe area top above is
            // 0.
            result.put("statusBarHeight", statusBarHeight);
            result.put("navBarHeight", navBarH);
            // 主题
            if (FinAppDataSource.INSTANCE.getAppConfig().getDarkMode()) {
                // Theme is included only when the app config enables dark mode.
                result.put("theme", ThemeUtil.getSystemThemeMode(context));
            }

            Log.d("SystemInfoHandler", "getSystemInfo:" + result.toString());
            return result;
        } catch (JSONException e) {
            FinAppTrace.e("SystemInfoHandler", "systemInfo assemble result exception!");
            // A JSONException here returns null rather than a partial object.
            return null;
        }
    }

    public JSONObject getSystemInfoSync() {
        try {
            sdkVersion = FinAppDataSource.INSTANCE.getFrameworkVersion();
            Configuration configuration = resources.getConfiguration();
            Locale locale;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                locale = configuration.locale;
            } else {
                locale = configuration.getLocales().isEmpty() ? configuration.locale : configuration.getLocales().get(0);
            }
            String language = locale == null ? "zh-CN" : locale.getLanguage();
            float fontSize = configuration.fontScale;
            int orientation = ScreenKt.getScreenOrientation(context);

            JSONObject result = new JSONObject();
            result.put("bundleId", context.getPackageName());
            result.put("brand", brand);
            result.put("model", model);
            result.put("pixelRatio", pixelRatio);
            result.put("language", language);
            result.put("version", version);
            result.put("system", system);
            result.put("platform", platform);
            result.put("fontSizeSetting", fontSize);
            result.put("SDKVersion", sdkVersion);
            result.put("runtimeSDKVersion", runtimeSdkVersion);
            result.put("inFinChat", true);

            // horizontal & vertical
            result.put("horizontal", buildHorizontalInfo(orientation));
            // Each block computes its top inset from a fixed orientation, so the horizontal block
            // always has a top inset of 0.
            result.put("vertical", buildVerticalInfo(orientation));

            // 主题
            if (FinAppDataSource.INSTANCE.getAppConfig().getDarkMode()) {
                result.put("theme", ThemeUtil.getSystemThemeMode(context));
            }

            Log.d("SystemInfoHandler", "getSystemInfoSync:" + result.toString());
            return result;
        } catch (JSONException e) {
            FinAppTrace.e("SystemInfoHandler", "systemInfo assemble result exception!");
            return null;
        }
    }


    /**
     * Converts the display size to dp. Only one edge is clamped to the real display size: width in
     * landscape, height in portrait. Window width equals screen width, and window height subtracts
     * the top inset, nav bar and tab bar. Example in portrait at density 3 with a notch, 1080x2340
     * px and a real height of 2400 px: the height of 780 becomes min(780+24, 800)=800. With a nav
     * bar of 44 and no tab bar, the window height is 800-24-44-0=732.
     */
    public JSONObject buildScreenSize(int orientation) {
        final int statusBarH = getTopInset(orientation);
        final int navBarH = getNavBarHeight();
        final int tabBarH = getTabBarHeight();

        int screenWidth;
        int screenHeight;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = getRealScreenWidth((int) (ScreenKt.getFloatScreenWidth(context) / pixelRatio));
            screenHeight = (int) (ScreenKt.getFloatScreenHeight(context) / pixelRatio);
        } else {
            screenWidth = (int) (ScreenKt.getFloatScreenWidth(context) / pixelRatio);
            screenHeight = getRealScreenHeight((int) (ScreenKt.getFloatScreenHeight(context) / pixelRatio));
        }
        int windowHeight = computeWindowHeight(screenHeight, statusBarH, navBarH, tabBarH);
        try {
            return new JSONObject()
                    .put("screenWidth", screenWidth)
                    .put("screenHeight", screenHeight)
                    .put("windowWidth", screenWidth)
                    .put("windowHeight", windowHeight);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private JSONObject buildVerticalInfo(int orientation) {
        // The top inset is computed as for portrait whatever the current orientation, so it
        // depends only on the current page's navigation style.
        int statusBarH = getTopInset(Configuration.ORIENTATION_PORTRAIT);
        int navBarH = getNavBarHeight();
        int tabBarH = getTabBarHeight();
        int screenHeight;
        int screenWidth;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the clamped current width becomes the portrait height and the current
            // height becomes its width.
            screenHeight = getRealScreenWidth((int) (ScreenKt.getFloatScreenWidth(context) / pixelRatio));
            screenWidth = (int) (ScreenKt.getFloatScreenHeight(context) / pixelRatio);
        } else {
            screenHeight = getRealScreenHeight((int) (ScreenKt.getFloatScreenHeight(context) / pixelRatio));
            screenWidth = (int) (ScreenKt.getFloatScreenWidth(context) / pixelRatio);
        }
        int windowHeight = computeWindowHeight(screenHeight, statusBarH, navBarH, tabBarH);
        JSONObject safeArea = new JSONObject();
        try {
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", statusBarH);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusBarH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject verticalInfo = new JSONObject();
        try {
            verticalInfo.put("windowHeight", windowHeight);
            verticalInfo.put("windowWidth", screenWidth);
            verticalInfo.put("safeArea", safeArea);
            verticalInfo.put("screenHeight", screenHeight);
            verticalInfo.put("screenWidth", screenWidth);
            // windowHeight subtracts the numeric tab bar height, but this field carries the
            // container's tab bar heights object.
            verticalInfo.put("tabBarHeight", getTabBarInfo());
            verticalInfo.put("statusBarHeight", statusBarH);
            verticalInfo.put("navBarHeight", navBarH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return verticalInfo;
    }

    private JSONObject buildHorizontalInfo(int orientation) {
        int statusBarH = getTopInset(Configuration.ORIENTATION_LANDSCAPE);
        int navBarH = getNavBarHeight();
        int tabBarH = getTabBarHeight();
        int screenWidth;
        int screenHeight;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int floatScreenHeight = (int) (ScreenKt.getFloatScreenHeight(context) / pixelRatio);
            screenWidth = getRealScreenWidth((int) (ScreenKt.getFloatScreenWidth(context) / pixelRatio));
            screenHeight = floatScreenHeight;
        } else {
            // In portrait the clamped current height becomes the landscape width and the current
            // width becomes its height.
            screenWidth = getRealScreenHeight((int) (ScreenKt.getFloatScreenHeight(context) / pixelRatio));
            screenHeight = (int) (ScreenKt.getFloatScreenWidth(context) / pixelRatio);
        }
        int windowHeight = computeWindowHeight(screenHeight, statusBarH, navBarH, tabBarH);
        JSONObject safeArea = new JSONObject();
        try {
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", statusBarH);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusBarH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject horizontalInfo = new JSONObject();
        try {
            horizontalInfo.put("windowHeight", windowHeight);
            horizontalInfo.put("windowWidth", screenWidth);
            horizontalInfo.put("safeArea", safeArea);
            horizontalInfo.put("screenHeight", screenHeight);
            horizontalInfo.put("screenWidth", screenWidth);
            horizontalInfo.put("tabBarHeight", getTabBarInfo());
            horizontalInfo.put("statusBarHeight", statusBarH);
            horizontalInfo.put("navBarHeight", navBarH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return horizontalInfo;
    }

    /**
     * Returns the status bar height only for portrait pages that use the default navigation bar.
     * Landscape, custom navigation and a missing current page all give 0.
     */
    private int getTopInset(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }
        // 竖屏状态下必须判断当前page存在
        final AppletPageView currentPageView = ((FinAppHomeActivity) context).getCurrentPage();
        if (currentPageView == null) {
            return 0;
        }
        if (currentPageView.isCurrentPageDefaultNavigation()) {
            return statusBarHeight;
        } else {
            // custom
            return 0;
        }
    }

    private int getNavBarHeight() {
        final FinAppHomeActivity finAppHomeActivity = (FinAppHomeActivity) this.context;
        final AppletPageView currentPageView = finAppHomeActivity.getCurrentPage();
        if (currentPageView == null) {
            return 0;
        }
        if (currentPageView.isCurrentPageDefaultNavigation()) {
            // The height comes from the container and is reported only for pages with the default
            // navigation bar.
            return finAppHomeActivity.finAppletContainer.getNavigationBarHeight();
        } else {
            // custom
            return 0;
        }
    }

    private int getTabBarHeightPx() {
        final AppletPageView currentPageView = ((FinAppHomeActivity) context).getCurrentPage();
        if (currentPageView != null) {
            return currentPageView.getTabBarHeight();
        }
        return 0;
    }

    private int getTabBarHeight() {
        // Converts the page's tab bar pixels to dp with truncation; for example, 147 px at density
        // 3 gives 49.
        return (int) (getTabBarHeightPx() / pixelRatio);
    }

    private JSONObject getTabBarInfo() {
        return ((FinAppHomeActivity) context).finAppletContainer.getTabBarHeights();
    }

    private int computeWindowHeight(int screenH, int statusBarH, int navBarH, int tabBarH) {
        // Plain subtraction with no lower bound; for example, 800 - 24 - 44 - 49 gives 683.
        return screenH - statusBarH - navBarH - tabBarH;
    }

    private int getRealScreenWidth(int screenWidth) {
        if (hasNotch) {
            // On full-screen devices the status bar height is added back, then the result is
            // capped at the real display width.
            screenWidth += statusBarHeight;
        }
        // getRealMetrics reports the full display size, including system decoration areas that the
        // regular metrics leave out.
        int realWidthPixels = (int) (ScreenKt.getFloatScreenWidth(context, getRealMetrics()) / pixelRatio);
        FinAppTrace.d("SystemInfoHandler", "getRealScreenWidth screenWidth : " + screenWidth
                + " realWidthPixels : " + realWidthPixels);
        return Math.min(screenWidth, realWidthPixels);
    }

    private int getRealScreenHeight(int screenHeight) {
        if (hasNotch) {
            screenHeight += statusBarHeight;
        }
        int realHeightPixels = (int) (ScreenKt.getFloatScreenHeight(context, getRealMetrics()) / pixelRatio);
        FinAppTrace.d("SystemInfoHandler", "getRealScreenHeight screenHeight : " + screenHeight
                + " realHeightPixels : " + realHeightPixels);
        // Example: 780 + 24 = 804, capped by 2400 / 3 = 800, returns 800.
        return Math.min(screenHeight, realHeightPixels);
    }

    private DisplayMetrics getRealMetrics() {
        // Fresh metrics are filled on every call, so the current display state is read each time.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        final Display display = ((FinAppHomeActivity) context).getWindowManager().getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        return displayMetrics;
    }
}
