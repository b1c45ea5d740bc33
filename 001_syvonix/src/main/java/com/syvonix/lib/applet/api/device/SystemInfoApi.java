/*
 * Collects device, locale and layout metrics from the hosting FinAppHomeActivity and assembles
 * them into JSON objects for the applet. The constructor fixes values that do not change while the
 * activity lives: density, brand, model, system and app version, and status bar height in dp. Each
 * getSystemInfo or getSystemInfoSync call reads the SDK version, locale, font scale, orientation
 * and current page state again. Pixel sizes become density-independent units by dividing by
 * pixelRatio and rounding up. getSystemInfo reports one set of screen and window sizes from
 * getScreenInfo, while getSystemInfoSync reports separate horizontal and vertical layouts.
 */
package com.syvonix.lib.applet.api.device;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.debug.AppletDebugChecker;
import com.syvonix.lib.applet.ui.ContextExtKt;
import com.syvonix.lib.applet.ui.WindowUtils;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.base.BaseActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.common.DeviceIdProvider;
import com.syvonix.lib.applet.pagecore.PageCore;
import com.syvonix.lib.applet.pagecore.PageView;
import com.syvonix.lib.applet.utils.AppVersionUtils;
import com.syvonix.lib.applet.utils.ThemeUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoApi {

    /**
     * Source of the current page, the applet container and the window size readings used by every
     * layout method.
     */
    private final FinAppHomeActivity activity;
    private final Resources resources;

    private final float pixelRatio;
    private final String brand;
    private final String model;
    private final String systemVersion;
    private final String platform;
    /**
     * Not final because each getSystemInfo and getSystemInfoSync call overwrites it from
     * AppletHolder before it is reported.
     */
    private String sdkVersion;
    private final String appVersion;
    /**
     * Status bar height in dp, computed once in the constructor and reused by both builders and by
     * the statusBarHeight key.
     */
    private final int statusBarHeight;
    private final String runtimeSdkVersion;

    public SystemInfoApi(@NonNull FinAppHomeActivity activity) {
        this.activity = activity;
        // The activity must also be a BaseActivity, or this cast throws ClassCastException during
        // construction.
        this.resources = ((BaseActivity) activity).getResources();
        this.pixelRatio = resources.getDisplayMetrics().density;
        // Pixels are divided by density and rounded up, so 75 px at 3.0 gives 25 dp and 80 px at
        // 2.75 gives 29.09, which becomes 30.
        this.statusBarHeight = (int) Math.ceil(ContextExtKt.getStatusBarHeight(activity) / pixelRatio);
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.systemVersion = CommonKt.getAndroidSystemVersion();
        this.platform = "android";
        this.appVersion = AppVersionUtils.getVersionName(activity);
        // A fixed literal that is reported unchanged as runtimeSDKVersion.
        this.runtimeSdkVersion = "2.38.3";
    }

    /**
     * Any value other than landscape, including undefined, is reported as portrait.
     */
    private String getDeviceOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else {
            return "portrait";
        }
    }

    /**
     * Builds the layout as it would be in landscape, swapping the current width and height
     * readings when the device is not in landscape.
     */
    private JSONObject buildHorizontalInfo(int orientation) {
        int screenWidth;
        int screenHeight;
        int navBarHeight;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int w = WindowUtils.getFloatAppScreenWidth(activity);
            int h = WindowUtils.getFloatAppScreenHeight(activity);
            screenWidth = (int) Math.ceil(w / pixelRatio);
            screenHeight = (int) Math.ceil(h / pixelRatio);
        } else {
            int w = WindowUtils.getFloatAppScreenHeight(activity);
            int h = WindowUtils.getFloatAppScreenWidth(activity);
            screenWidth = (int) Math.ceil(w / pixelRatio);
            screenHeight = (int) Math.ceil(h / pixelRatio);
        }

        // Window height comes from the live page WebView when there is one, so it follows the
        // current layout rather than the swapped one.
        int windowHeight = getWindowHeight(screenHeight);

        // The safe area spans the full width and starts below the status bar, so with a 360 dp
        // screen and a 25 dp bar its height is 335.
        JSONObject tmpSafeArea = new JSONObject();
        try {
            tmpSafeArea.put("left", 0);
            tmpSafeArea.put("right", screenWidth);
            tmpSafeArea.put("top", statusBarHeight);
            tmpSafeArea.put("bottom", screenHeight);
            tmpSafeArea.put("width", screenWidth);
            tmpSafeArea.put("height", screenHeight - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        navBarHeight = getNavBarHeight();

        JSONObject tmpHorizontal = new JSONObject();
        try {
            tmpHorizontal.put("windowHeight", windowHeight);
            tmpHorizontal.put("windowWidth", screenWidth);
            tmpHorizontal.put("safeArea", tmpSafeArea);
            tmpHorizontal.put("screenHeight", screenHeight);
            tmpHorizontal.put("screenWidth", screenWidth);
            // Unlike getSystemInfo, this key holds the container's tab bar info object, not a
            // number in dp.
            tmpHorizontal.put("tabBarHeight", getTabBarInfo());
            tmpHorizontal.put("statusBarHeight", statusBarHeight);
            tmpHorizontal.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tmpHorizontal;
    }

    /**
     * Mirrors buildHorizontalInfo with the axes reversed, so in landscape readings of 2340 by 1080
     * px at density 3.0 give screenWidth 360 and screenHeight 780.
     */
    private JSONObject buildVerticalInfo(int orientation) {
        int screenWidth;
        int screenHeight;
        int navBarHeight;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int w = WindowUtils.getFloatAppScreenWidth(activity);
            int h = WindowUtils.getFloatAppScreenHeight(activity);
            screenWidth = (int) Math.ceil(h / pixelRatio);
            screenHeight = (int) Math.ceil(w / pixelRatio);
        } else {
            int w = WindowUtils.getFloatAppScreenHeight(activity);
            int h = WindowUtils.getFloatAppScreenWidth(activity);
            screenWidth = (int) Math.ceil(h / pixelRatio);
            screenHeight = (int) Math.ceil(w / pixelRatio);
        }

        int windowHeight = getWindowHeight(screenHeight);

        JSONObject tmpSafeArea = new JSONObject();
        try {
            tmpSafeArea.put("left", 0);
            tmpSafeArea.put("right", screenWidth);
            tmpSafeArea.put("top", statusBarHeight);
            tmpSafeArea.put("bottom", screenHeight);
            tmpSafeArea.put("width", screenWidth);
            tmpSafeArea.put("height", screenHeight - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        navBarHeight = getNavBarHeight();

        JSONObject tmpVertical = new JSONObject();
        try {
            tmpVertical.put("windowHeight", windowHeight);
            tmpVertical.put("windowWidth", screenWidth);
            tmpVertical.put("safeArea", tmpSafeArea);
            tmpVertical.put("screenHeight", screenHeight);
            tmpVertical.put("screenWidth", screenWidth);
            tmpVertical.put("tabBarHeight", getTabBarInfo());
            tmpVertical.put("statusBarHeight", statusBarHeight);
            tmpVertical.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tmpVertical;
    }

    /**
     * Returns the top offset used for the safe area in getSystemInfo. It is 0 in landscape, 0 in
     * portrait when the current page is not in default style, and the full status bar height
     * otherwise, including before any page exists.
     */
    private int getStatusBarOffset(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        } else {
            PageView current = activity.getCurrentPage();
            if (current == null) {
                return statusBarHeight;
            } else if (!current.isCurrentDefaultStyle()) {
                return 0;
            } else {
                return statusBarHeight;
            }
        }
    }

    /**
     * Follows the same page-style rule as getStatusBarOffset but ignores orientation: 0 for a page
     * that is not in default style, otherwise the container's value.
     */
    private int getNavBarHeight() {
        PageView current = activity.getCurrentPage();
        if (current == null) {
            return activity.finAppletContainer.getNavigationBarHeight();
        } else if (!current.isCurrentDefaultStyle()) {
            return 0;
        } else {
            return activity.finAppletContainer.getNavigationBarHeight();
        }
    }

    /**
     * Returns the page's tab bar height before conversion, or 0 when no page is shown yet.
     */
    private int getTabBarHeight() {
        PageView current = activity.getCurrentPage();
        if (current == null) {
            return 0;
        } else {
            return current.getTabBarHeight();
        }
    }

    private int getTabBarHeightDp() {
        // Converts the page value with the same density rule, so 150 at 3.0 gives 50 and 0 stays
        // 0.
        return (int) Math.ceil(getTabBarHeight() / pixelRatio);
    }

    private JSONObject getTabBarInfo() {
        return activity.finAppletContainer.getTabBarInfo();
    }

    /**
     * Walks page, page core and WebView, and returns the first of them that is missing as a
     * fallback to the given screen height. A 2000 px WebView at density 3.0 gives 667.
     */
    private int getWindowHeight(int screenHeight) {
        PageView current = activity.getCurrentPage();
        if (current != null) {
            PageCore pageCore = current.getCurrentPageCore();
            if (pageCore != null) {
                WebView webView = pageCore.pageWebView;
                if (webView != null) {
                    return (int) Math.ceil(webView.getHeight() / pixelRatio);
                }
            }
        }
        return screenHeight;
    }

    /**
     * Returns null instead of throwing when any JSON put fails, so callers must handle a null
     * result.
     */
    public JSONObject getSystemInfo() {
        try {
            // Refreshes the shared sdkVersion field before it is reported.
            sdkVersion = AppletHolder.AppRuntime.getSdkVersion();
            Configuration configuration = resources.getConfiguration();
            Locale locale;
            // Before Android N the configuration has a single locale field.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                locale = configuration.locale;
            } else {
                // From Android N the first entry of the locale list is used, with the single
                // locale field as the fallback when the list is empty.
                locale = configuration.getLocales().isEmpty() ? configuration.locale : configuration.getLocales().get(0);
            }
            // Only the language code is reported, so en-US gives "en". A null locale yields
            // "zh-CN".
            String language = locale == null ? "zh-CN" : locale.getLanguage();
            // Scales a base size of 16 by the user's font scale and rounds up, so a scale of 1.15
            // gives 18.4, reported as 19.
            int fontSizeInt = (int) Math.ceil(16 * configuration.fontScale);

            int screenWidth;
            int screenHeight;
            int windowWidth;
            int windowHeight;

            int tabBarHeight;
            int screenOrientation = ContextExtKt.getScreenOrientation(activity);
            // This local value hides the field of the same name and is used only for the safe area
            // top. The reported statusBarHeight key still uses the field.
            int statusBarHeight = getStatusBarOffset(screenOrientation);
            int navBarHeight;

            tabBarHeight = getTabBarHeightDp();
            navBarHeight = getNavBarHeight();

            // Sizes are read back from getScreenInfo, where optInt yields 0 for any key that is
            // absent.
            JSONObject screenInfo = getScreenInfo(screenOrientation);
            screenWidth = screenInfo.optInt("screenWidth");
            screenHeight = screenInfo.optInt("screenHeight");
            windowWidth = screenInfo.optInt("windowWidth");
            windowHeight = screenInfo.optInt("windowHeight");

            // With a 25 dp offset and a 780 dp screen, the safe area height is 755. In landscape,
            // or on a page that is not in default style, the offset is 0 and the safe area covers
            // the whole screen height.
            JSONObject tmpSafeArea = new JSONObject();
            tmpSafeArea.put("left", 0);
            tmpSafeArea.put("right", screenWidth);
            tmpSafeArea.put("top", statusBarHeight);
            tmpSafeArea.put("bottom", screenHeight);
            tmpSafeArea.put("width", screenWidth);
            tmpSafeArea.put("height", screenHeight - statusBarHeight);

            JSONObject result = new JSONObject();
            result.put("bundleId", ((AppCompatActivity) activity).getPackageName());
            // A new DeviceIdProvider is created on every call.
            result.put("deviceId", new DeviceIdProvider(activity).getDeviceId());

            result.put("brand", brand);
            result.put("model", model);
            result.put("pixelRatio", pixelRatio);
            result.put("language", language);
            result.put("version", appVersion);
            // The app version name is reported under both version and appVersion.
            result.put("appVersion", appVersion);
            result.put("system", systemVersion);
            result.put("platform", platform);
            result.put("fontSizeSetting", fontSizeInt);
            result.put("SDKVersion", sdkVersion);
            result.put("runtimeSDKVersion", runtimeSdkVersion);
            result.put("inFinChat", true);
            result.put("windowHeight", windowHeight);
            result.put("windowWidth", windowWidth);
            result.put("safeArea", tmpSafeArea);
            result.put("screenHeight", screenHeight);
            result.put("screenWidth", screenWidth);
            // Here the tab bar height is a number in dp, not the container's info object used by
            // the layout builders.
            result.put("tabBarHeight", tabBarHeight);
            // Uses the constructor value, so this key stays fixed even when the safe area top
            // above is 0.
            result.put("statusBarHeight", this.statusBarHeight);
            result.put("navBarHeight", navBarHeight);

            // A theme key is added only when the UI config enables dark mode; otherwise the key is
            // absent.
            if (AppletHolder.AppRuntime.getUiConfig().getDarkMode()) {
                result.put("theme", ThemeUtil.getSystemThemeMode(activity));
            }

            result.put("deviceOrientation", getDeviceOrientation(screenOrientation));
            // 调试模式
            String appId = AppletHolder.AppRuntime.getAppId();
            // Whether debugging is on is worked out for the current app id from the app config at
            // each call.
            result.put("enableDebug", AppletDebugChecker.isDebugEnabled(activity, AppletHolder.AppRuntime.getAppConfig(), appId));

            FinAppTrace.d("SystemInfoHandler", "getSystemInfo:" + result);

            return result;
        } catch (JSONException e) {
            FinAppTrace.e("SystemInfoHandler", "systemInfo assemble result exception!");
        }
        return null;
    }

    /**
     * Reports the same device fields as getSystemInfo but no top-level sizes and no appVersion
     * key. Layout is nested under horizontal and vertical. It also returns null when a JSON put
     * fails.
     */
    public JSONObject getSystemInfoSync() {
        try {
            sdkVersion = AppletHolder.AppRuntime.getSdkVersion();
            Configuration configuration = resources.getConfiguration();
            Locale locale;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                locale = configuration.locale;
            } else {
                locale = configuration.getLocales().isEmpty() ? configuration.locale : configuration.getLocales().get(0);
            }
            String language = locale == null ? "zh-CN" : locale.getLanguage();
            int fontSizeInt = (int) Math.ceil(16 * configuration.fontScale);

            int screenOrientation = ContextExtKt.getScreenOrientation(activity);

            JSONObject result = new JSONObject();
            result.put("bundleId", ((AppCompatActivity) activity).getPackageName());
            result.put("deviceId", new DeviceIdProvider(activity).getDeviceId());

            result.put("brand", brand);
            result.put("model", model);
            result.put("pixelRatio", pixelRatio);
            result.put("language", language);
            result.put("version", appVersion);
            result.put("system", systemVersion);
            result.put("platform", platform);
            result.put("fontSizeSetting", fontSizeInt);
            result.put("SDKVersion", sdkVersion);
            result.put("runtimeSDKVersion", runtimeSdkVersion);
            result.put("inFinChat", true);

            // Both layouts are built on every call, whatever the current orientation is.
            result.put("horizontal", buildHorizontalInfo(screenOrientation));
            result.put("vertical", buildVerticalInfo(screenOrientation));

            if (AppletHolder.AppRuntime.getUiConfig().getDarkMode()) {
                result.put("theme", ThemeUtil.getSystemThemeMode(activity));
            }

            result.put("deviceOrientation", getDeviceOrientation(screenOrientation));
            // 调试模式
            String appId = AppletHolder.AppRuntime.getAppId();
            result.put("enableDebug", AppletDebugChecker.isDebugEnabled(activity, AppletHolder.AppRuntime.getAppConfig(), appId));

            FinAppTrace.d("SystemInfoHandler", "getSystemInfoSync:" + result);

            return result;
        } catch (JSONException e) {
            FinAppTrace.e("SystemInfoHandler", "systemInfo assemble result exception!");
        }
        return null;
    }

    /**
     * Uses the current width and height readings directly, with no swapping, and sets windowWidth
     * equal to screenWidth.
     */
    public JSONObject getScreenInfo(int screenOrientation) {
        int w1 = WindowUtils.getFloatAppScreenHeight(activity);
        int w2 = WindowUtils.getFloatAppScreenWidth(activity);
        int screenWidth = (int) Math.ceil(w2 / pixelRatio);
        int screenHeight = (int) Math.ceil(w1 / pixelRatio);
        int windowWidth = screenWidth;
        int windowHeight = getWindowHeight(screenHeight);

        // Stays null if a put throws, and that null is returned to the caller.
        JSONObject result = null;
        try {
            result = new JSONObject()
                    .put("screenWidth", screenWidth)
                    .put("screenHeight", screenHeight)
                    .put("windowWidth", windowWidth)
                    .put("windowHeight", windowHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
