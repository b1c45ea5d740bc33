/*
 * Loads the applet's JSON configuration from its source folder once, answers page, window, tab
 * bar, preload and background-mode questions from it, and maps applet file urls onto the applet's
 * folders. Until initConfig runs, config is an empty JSONObject, so every getter returns its
 * default. Per-page window lookups go through pageKey and pageWindow and fall back to the global
 * window object, so a page value wins only when the page object has that key. Every folder path
 * comes from the store name in FinAppDataSource's current applet info plus frameworkVersion and
 * appId, and each folder getter returns an absolute path that ends in a separator, so a file name
 * can be appended directly.
 */
package com.syvonix.lib.applet.config;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.utils.FinAppFileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The running applet's configuration and folders. The configuration is the applet's compiled app
 * configuration (app-config.json in its source folder: pages, window, per-page window, tabBar,
 * preloadRule, requiredBackgroundModes), read by initConfig; the folders are those of
 * FinAppFileUtil for the applet's store, framework version and id.
 */
public class AppConfig {

    public static final String CONFIG_FILE = "app-config.json";
    /**
     * getFinFileAbsolutePath relies on these prefixes: USER_DATA_PREFIX extends FIN_FILE and is
     * tested first, and STORE_PREFIX is matched on what follows FIN_FILE and stays in the file
     * name.
     */
    private static final String FIN_FILE = "finfile://";
    private static final String USER_DATA_PREFIX = "finfile://usr/";
    private static final String STORE_PREFIX = "store_";

    /**
     * Runs once the configuration has been read, or has failed to read. It runs straight away if
     * it is added after that.
     */
    public interface OnInitializeCallback {
        void onInitialized();
    }

    /**
     * The sub-packages to download ahead when a page opens.
     */
    public static class PreloadRuleItem {
        /**
         * Null when the rule has no "packages" array; getPreloadRuleItem passes "wifi" as network
         * when the rule has none.
         */
        public final List<String> packages;
        public final String network;

        PreloadRuleItem(List<String> packages, String network) {
            this.packages = packages;
            this.network = network;
        }

        public List<String> getPackages() {
            return packages;
        }

        @Override
        public String toString() {
            return "PreloadRuleItem{packages=" + packages + ", network=" + network + "}";
        }
    }

    private final String appId;
    private final String appPath;
    private final String frameworkVersion;
    /**
     * May be null; every getter that reads it checks for null first.
     */
    private final FinAppConfig finAppConfig;

    /**
     * Starts empty so that getters work before initConfig and after a missing or unreadable file.
     * It is replaced whole only after a successful parse.
     */
    private JSONObject config = new JSONObject();
    /**
     * Set even when reading fails, so this instance never retries a failed read.
     */
    private boolean loaded = false;
    /**
     * Only setShowBackToHomePage changes it; nothing in the configuration feeds it.
     */
    private boolean showBackToHomePage = false;
    /**
     * Guarded by this object's monitor; initConfig drains it once and clears it.
     */
    private final List<OnInitializeCallback> initializeCallbacks = new ArrayList<>();

    public AppConfig(String appId, String appPath, String frameworkVersion, FinAppConfig finAppConfig) {
        this.appId = appId;
        this.appPath = appPath;
        this.frameworkVersion = frameworkVersion;
        this.finAppConfig = finAppConfig;
    }

    // ------------------------------------------------------------------ loading

    /**
     * Reads the applet's app configuration once; callbacks added before run when it is read.
     */
    public synchronized void initConfig(Context context, String param) {
        // Later calls return at once, so the file is read at most once and queued callbacks never
        // fire twice.
        if (loaded) {
            return;
        }
        // The folder depends on the store config of the applet that FinAppDataSource holds at the
        // moment of this call.
        File file = new File(getMiniAppSourcePath(context), CONFIG_FILE);
        try {
            // A missing file or a directory leaves config empty. Read and parse errors are printed
            // and also leave the old empty object, because config is assigned only after parsing
            // succeeds.
            if (file.isFile()) {
                config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // loaded flips before callbacks run, so a callback that calls addOnInitializeCallback has
        // the new callback run at once rather than queued into the list being drained.
        loaded = true;
        // Iterates over a copy so the list can be cleared afterwards. Callbacks run on the calling
        // thread while this object's lock is held.
        for (OnInitializeCallback callback : new ArrayList<>(initializeCallbacks)) {
            callback.onInitialized();
        }
        initializeCallbacks.clear();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isInitialized() {
        return loaded;
    }

    /**
     * Shares the lock with initConfig, so a callback added while the file is being read is either
     * queued before the drain or run directly after it.
     */
    public synchronized void addOnInitializeCallback(OnInitializeCallback callback) {
        if (loaded) {
            callback.onInitialized();
        } else {
            initializeCallbacks.add(callback);
        }
    }

    // ------------------------------------------------------------------ applet and host settings

    public String getAppId() {
        return appId;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public FinAppConfig getFinAppConfig() {
        return finAppConfig;
    }

    public FinAppConfig.UIConfig getUiConfig() {
        return finAppConfig == null ? null : finAppConfig.getUiConfig();
    }

    public String getUserId() {
        return finAppConfig == null ? null : finAppConfig.getUserId();
    }

    /**
     * Boxed so that null, meaning no host config, stays distinct from false.
     */
    public Boolean getEnableAppletDebug() {
        return finAppConfig == null ? null : finAppConfig.getEnableAppletDebug();
    }

    public boolean isDisableGetSuperviseInfo() {
        return finAppConfig != null && finAppConfig.isDisableGetSuperviseInfo();
    }

    public FinStoreConfig getFinStoreConfig() {
        // Reads the shared data source, not finAppConfig, so the store belongs to whichever applet
        // that source currently holds.
        FinAppInfo info = FinAppDataSource.INSTANCE.getFinAppInfo();
        return info.getFinStoreConfig();
    }

    /**
     * Dark mode is on when the applet's configuration asks for it and the host lets applets follow
     * the system's dark mode.
     */
    public boolean getDarkMode() {
        FinAppConfig.UIConfig uiConfig = getUiConfig();
        // All three conditions must hold: for example, "darkmode": true with isAutoAdaptDarkMode
        // false, or with no UI config, gives false.
        return config.optBoolean("darkmode") && uiConfig != null && uiConfig.isAutoAdaptDarkMode();
    }

    public List<String> getDomains() {
        // Null when "domains" is absent or is not an array, which tells it apart from an empty
        // list.
        JSONArray array = config.optJSONArray("domains");
        return array == null ? null : toStringList(array);
    }

    // ------------------------------------------------------------------ pages and window

    private JSONObject window() {
        // Lookup order: top-level "window", then "global" → "window", then an empty object so
        // callers' defaults apply.
        JSONObject window = config.optJSONObject("window");
        if (window == null) {
            JSONObject global = config.optJSONObject("global");
            window = global == null ? null : global.optJSONObject("window");
        }
        return window == null ? new JSONObject() : window;
    }

    /**
     * Normalizes a page path into a config key: "/pages/index.html?id=1" → "pages/index". Only one
     * leading slash and one trailing ".html" are removed, and null becomes "".
     */
    private static String pageKey(String path) {
        if (path == null) {
            return "";
        }
        String key = path;
        int query = key.indexOf('?');
        if (query >= 0) {
            key = key.substring(0, query);
        }
        if (key.startsWith("/")) {
            key = key.substring(1);
        }
        if (key.endsWith(".html")) {
            key = key.substring(0, key.length() - ".html".length());
        }
        return key;
    }

    /**
     * The page's own window settings, or null when the page has none.
     */
    private JSONObject pageWindow(String path) {
        JSONObject pages = config.optJSONObject("page");
        if (pages == null) {
            return null;
        }
        String key = pageKey(path);
        // Tries the bare key first and then the key with ".html" added, for example "pages/index"
        // and then "pages/index.html".
        JSONObject page = pages.optJSONObject(key);
        if (page == null) {
            page = pages.optJSONObject(key + ".html");
        }
        if (page == null) {
            return null;
        }
        // A page entry may keep its settings inside "window" or hold them directly; without a
        // "window" object the page object itself is used.
        JSONObject window = page.optJSONObject("window");
        return window == null ? page : window;
    }

    private String windowString(String path, String name, String defaultValue) {
        JSONObject page = pageWindow(path);
        // has() decides the override, so a page value that is present wins even when it is empty.
        // For example, a page "navigationBarTitleText": "" hides the global title.
        if (page != null && page.has(name)) {
            return page.optString(name, defaultValue);
        }
        return window().optString(name, defaultValue);
    }

    private boolean windowBoolean(String path, String name) {
        JSONObject page = pageWindow(path);
        // The same rule applies here: a page "enablePullDownRefresh": false overrides a global
        // true.
        if (page != null && page.has(name)) {
            return page.optBoolean(name);
        }
        return window().optBoolean(name);
    }

    /**
     * Null, empty and unparsable strings, which make Color.parseColor throw, all give
     * defaultColor.
     */
    private static int parseColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public String getRootPath() {
        // "entryPagePath" wins. Otherwise the first entry of "pages" is used, and "" when neither
        // exists.
        String entry = config.optString("entryPagePath", "");
        if (!TextUtils.isEmpty(entry)) {
            return entry;
        }
        JSONArray pages = config.optJSONArray("pages");
        return pages == null || pages.length() == 0 ? "" : pages.optString(0, "");
    }

    public boolean isRootPath(String path) {
        // Compares normalized keys, so "/pages/index.html?x=1" matches a root of "pages/index". An
        // empty path is always false, even when the root key is also "".
        return !TextUtils.isEmpty(path) && pageKey(path).equals(pageKey(getRootPath()));
    }

    public void setShowBackToHomePage(boolean show) {
        this.showBackToHomePage = show;
    }

    public boolean isShowBackToHomePage() {
        return showBackToHomePage;
    }

    public String getNavigationBarTitleText(String path) {
        return windowString(path, "navigationBarTitleText", "");
    }

    public String getNavigationStyle(String path) {
        // "default" when neither the page nor the global window sets it.
        return windowString(path, "navigationStyle", "default");
    }

    public String getNavigationBarTextStyle(Context context, String path) {
        return windowString(path, "navigationBarTextStyle", "black");
    }

    public String getNavigationBarBackgroundColor(Context context, String path) {
        return windowString(path, "navigationBarBackgroundColor", "#ffffff");
    }

    public String getBackgroundTextStyle(Context context, String path) {
        return windowString(path, "backgroundTextStyle", "dark");
    }

    public int getBackgroundColor(Context context, String path) {
        // Passes null as the default so that a missing value reaches parseColor's fallback: a
        // missing or unparsable color gives Color.WHITE.
        return parseColor(windowString(path, "backgroundColor", null), Color.WHITE);
    }

    public boolean isEnablePullDownRefresh(String path) {
        return windowBoolean(path, "enablePullDownRefresh");
    }

    public boolean isNavigationBarTitleFixed(String path) {
        return windowBoolean(path, "navigationBarTitleFixed");
    }

    public boolean isDisableNavigationBack(String path) {
        return windowBoolean(path, "disableNavigationBack");
    }

    public boolean isHideNavigationBarCloseButton(String path) {
        return windowBoolean(path, "hideNavigationBarCloseButton");
    }

    public boolean isHideNavigationBarMoreButton(String path) {
        return windowBoolean(path, "hideNavigationBarMoreButton");
    }

    public String getPageOrientation(String path) {
        return windowString(path, "pageOrientation", "portrait");
    }

    /**
     * The orientation of the applet's window (its global pageOrientation).
     */
    public String getWindowOrientation() {
        // Reads the global window only; per-page settings are ignored here, unlike in
        // getPageOrientation.
        return window().optString("pageOrientation", "portrait");
    }

    public boolean hasRequiredBackgroundAudio() {
        JSONArray modes = config.optJSONArray("requiredBackgroundModes");
        // True only when one entry's string form equals "audio" exactly.
        return modes != null && toStringList(modes).contains("audio");
    }

    public PreloadRuleItem getPreloadRuleItem(String page) {
        JSONObject rules = config.optJSONObject("preloadRule");
        if (rules == null || page == null) {
            return null;
        }
        // Uses the same normalization and ".html" retry as pageWindow. For example, "/pages/a?x=1"
        // looks up "pages/a" and then "pages/a.html".
        JSONObject rule = rules.optJSONObject(pageKey(page));
        if (rule == null) {
            rule = rules.optJSONObject(pageKey(page) + ".html");
        }
        if (rule == null) {
            return null;
        }
        JSONArray packages = rule.optJSONArray("packages");
        return new PreloadRuleItem(packages == null ? null : toStringList(packages), rule.optString("network", "wifi"));
    }

    // ------------------------------------------------------------------ tab bar

    private JSONObject tabBar() {
        // An empty object when "tabBar" is missing, so isCustomTabBar gives false and
        // getTabItemList an empty list.
        JSONObject tabBar = config.optJSONObject("tabBar");
        return tabBar == null ? new JSONObject() : tabBar;
    }

    public boolean isTopTabBar() {
        // Only the exact value "top" gives true; any other or absent position gives false.
        return "top".equals(tabBar().optString("position"));
    }

    public boolean isCustomTabBar() {
        return tabBar().optBoolean("custom");
    }

    public String getTabBarBorderStyle() {
        return tabBar().optString("borderStyle", "black");
    }

    /** Maps the named border styles to colors; any other value is taken as a color already. */
    public static String getTabBarBorderStyle(String borderStyle) {
        if ("black".equals(borderStyle)) {
            return "#000000";
        }
        return "white".equals(borderStyle) ? "#ffffff" : borderStyle;
    }

    public String getTabBarBackgroundColor() {
        return tabBar().optString("backgroundColor", "#ffffff");
    }

    /**
     * Builds a fresh list from the raw JSON on every call and skips entries that are not objects.
     */
    public List<TabItemInfo> getTabItemList() {
        List<TabItemInfo> items = new ArrayList<>();
        JSONObject tabBar = tabBar();
        JSONArray list = tabBar.optJSONArray("list");
        if (list == null) {
            return items;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            TabItemInfo info = new TabItemInfo();
            info.pagePath = item.optString("pagePath", null);
            info.text = item.optString("text", null);
            info.iconPath = item.optString("iconPath", null);
            info.selectedIconPath = item.optString("selectedIconPath", null);
            // Colors are read from the tab bar level, so every item carries the same color and
            // selectedColor.
            info.color = tabBar.optString("color", null);
            info.selectedColor = tabBar.optString("selectedColor", null);
            items.add(info);
        }
        return items;
    }

    public boolean isTabPage(String path) {
        // Both sides are normalized, so "/pages/home.html" matches a tab pagePath of "pages/home".
        // The tab list is rebuilt on every call.
        String key = pageKey(path);
        for (TabItemInfo item : getTabItemList()) {
            if (key.equals(pageKey(item.pagePath))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ folders and files

    private String storeName() {
        return getFinStoreConfig().getStoreName();
    }

    /**
     * Appends a separator only when one is missing, so callers can always concatenate a file name.
     */
    private static String withSeparator(File dir) {
        String path = dir.getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public String getMiniAppSourcePath(Context context) {
        // Unlike the temp, store and user-data getters, this one does not create the folder.
        return withSeparator(FinAppFileUtil.getSourceDir(context, storeName(), frameworkVersion, appId));
    }

    public String getMiniAppTempPath(Context context) {
        File dir = FinAppFileUtil.getTempDir(context, storeName(), frameworkVersion, appId);
        // The result of mkdirs is ignored; a folder that already exists is fine.
        dir.mkdirs();
        return withSeparator(dir);
    }

    /**
     * The temp folder of the current user of the host (a sub-folder per userId).
     */
    public String getMiniAppTempPathWithUserId(Context context) {
        String userId = getUserId();
        // A null or empty userId gives the temp folder itself, with no sub-folder.
        File dir = TextUtils.isEmpty(userId)
                ? new File(getMiniAppTempPath(context))
                : new File(getMiniAppTempPath(context), userId);
        dir.mkdirs();
        return withSeparator(dir);
    }

    public String getMiniAppStorePath(Context context) {
        File dir = FinAppFileUtil.getStoreDir(context, storeName(), frameworkVersion, appId);
        dir.mkdirs();
        return withSeparator(dir);
    }

    public String getMiniAppUserDataPath(Context context) {
        File dir = FinAppFileUtil.getUserDataDir(context, storeName(), frameworkVersion, appId);
        dir.mkdirs();
        return withSeparator(dir);
    }

    /**
     * "finfile://usr/x" in the user-data folder, "finfile://store_x" in the store folder, any
     * other "finfile://x" in the temp folder; null for a path that is not a finfile.
     */
    public String getFinFileAbsolutePath(Context context, String url) {
        if (url == null || !url.startsWith(FIN_FILE)) {
            return null;
        }
        if (url.startsWith(USER_DATA_PREFIX)) {
            return getUserDataFileAbsolutePath(context, url);
        }
        String name = url.substring(FIN_FILE.length());
        if (name.startsWith(STORE_PREFIX)) {
            return getMiniAppStorePath(context) + name;
        }
        return getMiniAppTempPath(context) + name;
    }

    public String getUserDataFileAbsolutePath(Context context, String url) {
        String name = url == null ? "" : url.startsWith(USER_DATA_PREFIX) ? url.substring(USER_DATA_PREFIX.length()) : url;
        return getMiniAppUserDataPath(context) + name;
    }

    /**
     * A finfile to its folder; a file: url to its path; an absolute path as it is; anything else
     * is relative to the applet's source folder.
     */
    public String getLocalFileAbsolutePath(Context context, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith(FIN_FILE)) {
            return getFinFileAbsolutePath(context, path);
        }
        if (path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        if (path.startsWith("file:")) {
            return path.substring("file:".length());
        }
        // An absolute path is kept only if it exists. Otherwise it counts as relative: a missing
        // "/img/a.png" becomes source folder + "img/a.png".
        if (path.startsWith(File.separator) && new File(path).exists()) {
            return path;
        }
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return getMiniAppSourcePath(context) + relative;
    }

    public File getLocalFile(Context context, String path) {
        String absolute = getLocalFileAbsolutePath(context, path);
        // Null only when path is null.
        return absolute == null ? null : new File(absolute);
    }

    /**
     * A new file of this name in the temp folder (its folder made).
     */
    public File getMiniAppTempPendingFile(Context context, String fileName) {
        // getName keeps only the last path element, so "dir/a.png" gives temp folder + "a.png".
        // The file itself is not created.
        return new File(getMiniAppTempPath(context), new File(fileName).getName());
    }

    /**
     * The source-folder file a relative url names.
     */
    public File getMiniAppSourcePendingFile(Context context, String url) {
        // Strips one leading slash; a null url gives the source folder itself.
        String relative = url != null && url.startsWith("/") ? url.substring(1) : url;
        return new File(getMiniAppSourcePath(context), relative == null ? "" : relative);
    }

    /**
     * A plugin page url ("plugin://name/page") to its path in the applet's package
     * ("__plugin__/name/page"); other urls unchanged.
     */
    public String replacePluginUrl(String url) {
        if (url == null || !url.startsWith("plugin://")) {
            return url;
        }
        return "__plugin__/" + url.substring("plugin://".length());
    }

    private static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        // Keeps array order, and each entry becomes its string form through optString.
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
