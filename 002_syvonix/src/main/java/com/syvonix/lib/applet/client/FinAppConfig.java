/*
 * Holds the settings an applet host reads, filled through the nested Builder and copied into
 * FinAppConfig by update(). Builder setters normalise their input: they strip spaces, trim or add
 * slashes, clamp counts and fall back on unknown encryption types. build() may first insert a
 * default FinStoreConfig made from the single-server fields, then creates the config, which keeps
 * a reference to its builder. Later builder changes reach the config only when update() runs on
 * either object; until then the config keeps the values copied last. UIConfig with its nested
 * holders and ForegroundServiceConfig are plain holders with no cross-field checks.
 */
package com.syvonix.lib.applet.client;

import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.syvonix.lib.applet.anim.AnimKt;
import com.syvonix.lib.applet.anim.FadeInAnim;
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage;
import com.syvonix.uniplugins_mopsdk.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * A read-only view of the builder's values, apart from setUserId. Every field is refreshed from
 * the builder on each update(), so setUserId lasts only until the next update.
 */
public class FinAppConfig {
    /**
     * 最大支持的运行的小程序数量
     */
    public static final int MAX_RUNNING_APPLET = 5;

    /**
     * Default for appletIntervalUpdateLimit; setAppletIntervalUpdateLimit clamps its input to the
     * range 0 to APPLET_INTERVAL_UPDATE_MAX_LIMIT.
     */
    private static final int APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT = 3;
    public static final int APPLET_INTERVAL_UPDATE_MAX_LIMIT = 50;

    /**
     * Builder default for webViewMixedContentMode. setWebViewMixedContentMode passes any int
     * through unchecked, so this value remains only when that setter is never called.
     */
    public static final int MIXED_CONTENT_DEFAULT_MODE = -1;

    /**
     * setEncryptionType accepts only this value and ENCRYPTION_TYPE_SM, compared case-sensitively;
     * anything else falls back to this one.
     */
    public static final String ENCRYPTION_TYPE_MD5 = "MD5";

    public static final String ENCRYPTION_TYPE_SM = "SM";

    /**
     * These fields mirror Builder one for one and are overwritten together on each update().
     * Reference types such as the lists and the map are the same objects the builder holds, not
     * copies.
     */
    @NonNull
    private String sdkKey = "";
    @NonNull
    private String sdkSecret = "";
    @NonNull
    private String sdkFingerprint = "";
    @NonNull
    private String apiUrl = "";
    private String apmServer = "";
    @Deprecated
    @NonNull
    private String apiPrefix = "";
    private String userId;
    @Deprecated
    private String jwt;
    @Deprecated
    private String accessToken;
    private boolean isDebugMode;
    @Deprecated
    private boolean isGlideWithJWT;
    private UIConfig uiConfig;
    private Map<String, Object> apmExtendInfo;
    @NonNull
    private String encryptionType;
    private boolean encryptServerData;
    private boolean disableRequestPermissions;
    private List<String> needToRemoveCookiesDomains;
    private boolean disableTbs;
    private String customWebViewUserAgent;
    private int webViewMixedContentMode;
    private int appletIntervalUpdateLimit;
    private int maxRunningApplet;
    @NonNull
    private List<FinStoreConfig> finStoreConfigs;
    private ForegroundServiceConfig foregroundServiceConfig;
    private boolean bindAppletWithMainProcess;
    private String killAppletProcessNotice;
    private String appletText;
    private boolean enableApmDataCompression;
    private boolean disableGetSuperviseInfo;
    private boolean appletAutoAuthorize;
    private boolean enableAppletDebug;

    /**
     * Kept so update() can re-read the builder at any time. Transient keeps it out of Java
     * serialization, which would otherwise also pull in the builder's back-reference to this
     * config.
     */
    private final transient Builder builder;

    /**
     * Only Builder.build() creates instances. The update() call here fills every field before the
     * constructor returns.
     */
    private FinAppConfig(Builder builder) {
        this.builder = builder;
        update();
    }

    /**
     * Copies every builder field over the current ones, discarding any value set through setUserId
     * since the last call. It can run after build() through this method or through
     * Builder.update(). When the UI config has float mode on, it also installs the fade-in
     * activity transition through AnimKt. When float mode is off it does nothing to the
     * transition, so an earlier setting stays.
     */
    public void update() {
        this.sdkKey = builder.sdkKey;
        this.sdkSecret = builder.sdkSecret;
        this.sdkFingerprint = builder.sdkFingerprint;
        this.apiUrl = builder.apiUrl;
        this.apmServer = builder.apmServer;
        this.apiPrefix = builder.apiPrefix;
        this.userId = builder.userId;
        this.jwt = builder.jwt;
        this.accessToken = builder.accessToken;
        this.isDebugMode = builder.isDebugMode;
        this.isGlideWithJWT = builder.isGlideWithJWT;
        this.uiConfig = builder.uiConfig;
        this.apmExtendInfo = builder.apmExtendInfo;
        this.encryptionType = builder.encryptionType;
        this.encryptServerData = builder.encryptServerData;
        this.disableRequestPermissions = builder.disableRequestPermissions;
        this.needToRemoveCookiesDomains = builder.needToRemoveCookiesDomains;
        this.disableTbs = builder.disableTbs;
        this.customWebViewUserAgent = builder.customWebViewUserAgent;
        this.webViewMixedContentMode = builder.webViewMixedContentMode;
        this.appletIntervalUpdateLimit = builder.appletIntervalUpdateLimit;
        this.maxRunningApplet = builder.maxRunningApplet;
        this.finStoreConfigs = builder.finStoreConfigs;
        this.foregroundServiceConfig = builder.foregroundServiceConfig;
        this.bindAppletWithMainProcess = builder.bindAppletWithMainProcess;
        this.killAppletProcessNotice = builder.killAppletProcessNotice;
        this.appletText = builder.appletText;
        this.enableApmDataCompression = builder.enableApmDataCompression;
        this.disableGetSuperviseInfo = builder.disableGetSuperviseInfo;
        this.appletAutoAuthorize = builder.appletAutoAuthorize;
        this.enableAppletDebug = builder.enableAppletDebug;

        // Checked after uiConfig is copied, so it reflects the builder's current UI config rather
        // than the previous one.
        if (isFloatModel()) {
            AnimKt.setActivityTransitionAnim(FadeInAnim.INSTANCE);
        }
    }

    /**
     * Returns the live builder, not a copy: calling its setters and then update() changes this
     * config in place.
     */
    public Builder getBuilder() {
        return builder;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public String getSdkFingerprint() {
        return sdkFingerprint;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getApmServer() {
        return apmServer;
    }

    @Deprecated
    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Writes only this config; builder.userId keeps its old value, so the next update() reverts
     * the change. Unlike Builder.setUserId, it does not strip spaces.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Deprecated
    public String getJwt() {
        return jwt;
    }

    @Deprecated
    public String getAccessToken() {
        return accessToken;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    @Deprecated
    public boolean isGlideWithJWT() {
        return isGlideWithJWT;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public Map<String, Object> getApmExtendInfo() {
        return apmExtendInfo;
    }

    @NonNull
    public String getEncryptionType() {
        return encryptionType;
    }

    public boolean isDisableRequestPermissions() {
        return disableRequestPermissions;
    }

    public List<String> getNeedToRemoveCookiesDomains() {
        return needToRemoveCookiesDomains;
    }

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public String getCustomWebViewUserAgent() {
        return customWebViewUserAgent;
    }

    /**
     * Returns whatever int was set on the builder, unchecked, or -1 when the setter was never
     * called.
     */
    public int getWebViewMixedContentMode() {
        return webViewMixedContentMode;
    }

    /**
     * Always between 0 and APPLET_INTERVAL_UPDATE_MAX_LIMIT, since the builder defaults it to 3
     * and clamps every set value.
     */
    public int getAppletIntervalUpdateLimit() {
        return appletIntervalUpdateLimit;
    }

    /**
     * Always between 1 and MAX_RUNNING_APPLET, because the builder replaces out-of-range values
     * with the maximum.
     */
    public int getMaxRunningApplet() {
        return maxRunningApplet;
    }

    /**
     * Holds the default entry at index 0 whenever build() added one from sdkKey, sdkSecret, apiUrl
     * and apiPrefix.
     */
    @NonNull
    public List<FinStoreConfig> getFinStoreConfigs() {
        return finStoreConfigs;
    }

    public ForegroundServiceConfig getForegroundServiceConfig() {
        return foregroundServiceConfig;
    }

    public boolean isBindAppletWithMainProcess() {
        return bindAppletWithMainProcess;
    }

    public String getKillAppletProcessNotice() {
        return killAppletProcessNotice;
    }

    public String getAppletText() {
        return appletText;
    }

    public boolean isEnableApmDataCompression() {
        return enableApmDataCompression;
    }

    public boolean isDisableGetSuperviseInfo() {
        return disableGetSuperviseInfo;
    }

    public boolean isAppletAutoAuthorize() {
        return appletAutoAuthorize;
    }

    public boolean isEnableAppletDebug() {
        return enableAppletDebug;
    }

    /**
     * Reads the field once into a local, so the null check and the dereference use the same
     * object. Returns false when no UIConfig was set.
     */
    public boolean isFloatModel() {
        UIConfig currUiConfig = uiConfig;
        return currUiConfig != null && currUiConfig.floatWindowConfig.floatMode;
    }

    /**
     * Collects and normalises settings; every setter returns this for chaining. It remembers the
     * last config it built so that update() can push later changes into it.
     */
    public static class Builder {
        /**
         * Set by build() and null until then, which makes update() a no-op. Each build() call
         * replaces it, so update() refreshes only the newest config.
         */
        private transient FinAppConfig finAppConfig;

        @NonNull
        private String sdkKey = "";
        @NonNull
        private String sdkSecret = "";
        @NonNull
        private String sdkFingerprint = "";
        @NonNull
        private String apiUrl = "";
        @Deprecated
        @NonNull
        private String apiPrefix = "";
        private String apmServer = "";
        /**
         * Starts as an empty ArrayList. addDefaultFinStoreConfig may insert into it, and
         * setFinStoreConfigs replaces it with a deduplicated list.
         */
        @NonNull
        private List<FinStoreConfig> finStoreConfigs = new ArrayList<>();
        private String userId = "";
        @Deprecated
        private String jwt = "";
        @Deprecated
        private String accessToken = "";
        private boolean isDebugMode;
        @Deprecated
        private boolean isGlideWithJWT;
        private UIConfig uiConfig;
        private Map<String, Object> apmExtendInfo;
        @NonNull
        private String encryptionType = ENCRYPTION_TYPE_MD5;
        private boolean encryptServerData;
        private boolean disableRequestPermissions;
        private List<String> needToRemoveCookiesDomains;
        private boolean disableTbs;
        private String customWebViewUserAgent;
        private int webViewMixedContentMode = MIXED_CONTENT_DEFAULT_MODE;
        private int appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT;
        private int maxRunningApplet = MAX_RUNNING_APPLET;
        private ForegroundServiceConfig foregroundServiceConfig;
        private boolean bindAppletWithMainProcess;
        private String killAppletProcessNotice;
        private String appletText;
        private boolean enableApmDataCompression;
        private boolean disableGetSuperviseInfo;
        private boolean appletAutoAuthorize;
        private boolean enableAppletDebug;

        /**
         * Adds one store config built from the single-server fields, but only when sdkKey,
         * sdkSecret, apiUrl and apiPrefix are all non-empty. apiPrefix stays empty unless the
         * deprecated setApiPrefix is called, so a caller who uses only setFinStoreConfigs gets no
         * default entry. sdkFingerprint may be empty.
         */
        private void addDefaultFinStoreConfig() {
            if (sdkKey.isEmpty() || sdkSecret.isEmpty() || apiUrl.isEmpty() || apiPrefix.isEmpty()) {
                return;
            }
            // Skips the insert when an existing entry's getApiServer() already equals apiUrl. As a
            // result, calling build() twice does not add a second default entry. For example, with
            // apiUrl "host" and an entry for "host" already present, the list is left unchanged.
            boolean exist = false;
            for (FinStoreConfig finStoreConfig : finStoreConfigs) {
                if (finStoreConfig.getApiServer().equals(apiUrl)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                // Falls back to apiUrl for the APM server and writes the result back to the
                // builder field before the constructor below reads it, so the new entry and the
                // field agree. This happens only when an entry is added.
                this.apmServer = apmServer.isEmpty() ? apiUrl : apmServer;
                // Inserted at index 0 so the default server comes before any configs passed to
                // setFinStoreConfigs.
                finStoreConfigs.add(0, new FinStoreConfig(sdkKey, sdkSecret, apiUrl, apmServer, apiPrefix, sdkFingerprint, encryptionType, encryptServerData));
            }
        }

        /**
         * replaceAll treats the argument as a regex matching one space character, so only spaces
         * are removed and tabs and line breaks stay. For example, " ab c " becomes "abc".
         */
        private String removeAllWhiteSpaces(@NonNull String str) {
            return str.replaceAll(" ", "");
        }

        /**
         * Alias that forwards to setSdkKey, so it gets the same space stripping.
         */
        @Deprecated
        public Builder setAppKey(@NonNull String key) {
            return setSdkKey(key);
        }

        public Builder setSdkKey(@NonNull String key) {
            this.sdkKey = removeAllWhiteSpaces(key);
            return this;
        }

        @Deprecated
        public Builder setAppSecret(@NonNull String secret) {
            return setSdkSecret(secret);
        }

        public Builder setSdkSecret(@NonNull String secret) {
            this.sdkSecret = removeAllWhiteSpaces(secret);
            return this;
        }

        /**
         * Unlike the key and secret setters, this stores the value as given, spaces included.
         */
        public Builder setSdkFingerprint(@NonNull String sdkFingerprint) {
            this.sdkFingerprint = sdkFingerprint;
            return this;
        }

        /**
         * Strips spaces, then drops at most one trailing slash. For example, "host/api/ " becomes
         * "host/api", while "host/api//" becomes "host/api/". addDefaultFinStoreConfig compares
         * the result by equality with each entry's getApiServer(), so this normalisation decides
         * whether a match is found.
         */
        public Builder setApiUrl(@NonNull String serverUrl) {
            this.apiUrl = removeAllWhiteSpaces(serverUrl);
            if (this.apiUrl.endsWith("/")) {
                this.apiUrl = this.apiUrl.substring(0, this.apiUrl.length() - 1);
            }
            return this;
        }

        /**
         * Applies the same normalisation as setApiUrl. An empty value here makes
         * addDefaultFinStoreConfig use apiUrl instead.
         */
        public Builder setApmServer(@NonNull String apmServer) {
            this.apmServer = removeAllWhiteSpaces(apmServer);
            if (this.apmServer.endsWith("/")) {
                this.apmServer = this.apmServer.substring(0, this.apmServer.length() - 1);
            }
            return this;
        }

        @Deprecated
        public Builder setApiPrefix(@NonNull String apiPrefix) {
            this.apiPrefix = removeAllWhiteSpaces(apiPrefix);
            if (!this.apiPrefix.endsWith("/")) {
                this.apiPrefix += "/";
            }
            if (!this.apiPrefix.startsWith("/")) {
                this.apiPrefix = "/" + this.apiPrefix;
            }
            return this;
        }

        /**
         * An empty list is ignored and the previous list kept. Otherwise entries are deduplicated
         * by getApiServer(), keeping the first of each group in input order, and the result
         * replaces the current list, dropping entries set earlier. For example, servers A, B, A
         * give A, B.
         */
        public Builder setFinStoreConfigs(@NonNull List<FinStoreConfig> finStoreConfigs) {
            if (finStoreConfigs.isEmpty()) return this;
            this.finStoreConfigs = CollectionsKt.distinctBy(finStoreConfigs, new Function1<FinStoreConfig, Object>() {
                @Override
                public Object invoke(FinStoreConfig finStoreConfig) {
                    return finStoreConfig.getApiServer();
                }
            });
            return this;
        }

        /**
         * Strips spaces like the key setters; FinAppConfig.setUserId does not.
         */
        public Builder setUserId(@NonNull String userId) {
            this.userId = removeAllWhiteSpaces(userId);
            return this;
        }

        @Deprecated
        public Builder setJwt(@NonNull String jwt) {
            this.jwt = jwt;
            return this;
        }

        @Deprecated
        public Builder setAccessToken(@NonNull String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setDebugMode(boolean isDebugMode) {
            this.isDebugMode = isDebugMode;
            return this;
        }

        @Deprecated
        public Builder setGlideWithJWT(boolean isGlideWithJWT) {
            this.isGlideWithJWT = isGlideWithJWT;
            return this;
        }

        public Builder setUiConfig(UIConfig uiConfig) {
            this.uiConfig = uiConfig;
            return this;
        }

        public Builder setApmExtendInfo(Map<String, Object> apmExtendInfo) {
            this.apmExtendInfo = apmExtendInfo;
            return this;
        }

        /**
         * Only an exact "MD5" or "SM" is kept. Values such as "sm", "md5" or "SHA" all become MD5,
         * so the stored type is always one of the two constants.
         */
        public Builder setEncryptionType(@NonNull String encryptionType) {
            if (ENCRYPTION_TYPE_MD5.equals(encryptionType) || ENCRYPTION_TYPE_SM.equals(encryptionType)) {
                this.encryptionType = encryptionType;
            } else {
                this.encryptionType = ENCRYPTION_TYPE_MD5;
            }
            return this;
        }

        public Builder setEncryptServerData(boolean encryptServerData) {
            this.encryptServerData = encryptServerData;
            return this;
        }

        public Builder setDisableRequestPermissions(boolean disableRequestPermissions) {
            this.disableRequestPermissions = disableRequestPermissions;
            return this;
        }

        public Builder setNeedToRemoveCookiesDomains(List<String> needToRemoveCookiesDomains) {
            this.needToRemoveCookiesDomains = needToRemoveCookiesDomains;
            return this;
        }

        public Builder setDisableTbs(boolean disableTbs) {
            this.disableTbs = disableTbs;
            return this;
        }

        public Builder setCustomWebViewUserAgent(String customWebViewUserAgent) {
            this.customWebViewUserAgent = customWebViewUserAgent;
            return this;
        }

        /**
         * No range check: any int is stored and later returned by getWebViewMixedContentMode.
         */
        public Builder setWebViewMixedContentMode(int webViewMixedContentMode) {
            this.webViewMixedContentMode = webViewMixedContentMode;
            return this;
        }

        /**
         * Clamps to the range 0 to 50. For example, 80 becomes 50, -3 becomes 0 through Math.max,
         * and 10 stays 10.
         */
        public Builder setAppletIntervalUpdateLimit(int intervalUpdateLimit) {
            if (intervalUpdateLimit > APPLET_INTERVAL_UPDATE_MAX_LIMIT) {
                this.appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_MAX_LIMIT;
            } else {
                this.appletIntervalUpdateLimit = Math.max(intervalUpdateLimit, 0);
            }
            return this;
        }

        /**
         * Values above MAX_RUNNING_APPLET, or at most 0, are replaced by the maximum rather than
         * the nearest bound. For example, 7 gives 5, 0 gives 5, -1 gives 5, and 3 stays 3.
         */
        public Builder setMaxRunningApplet(int maxRunningApplet) {
            if (maxRunningApplet > MAX_RUNNING_APPLET || maxRunningApplet <= 0) {
                this.maxRunningApplet = MAX_RUNNING_APPLET;
            } else {
                this.maxRunningApplet = maxRunningApplet;
            }
            return this;
        }

        public Builder setForegroundServiceConfig(ForegroundServiceConfig foregroundServiceConfig) {
            this.foregroundServiceConfig = foregroundServiceConfig;
            return this;
        }

        public Builder setBindAppletWithMainProcess(boolean bindAppletWithMainProcess) {
            this.bindAppletWithMainProcess = bindAppletWithMainProcess;
            return this;
        }

        public Builder setKillAppletProcessNotice(String killAppletProcessNotice) {
            this.killAppletProcessNotice = killAppletProcessNotice;
            return this;
        }

        public Builder setAppletText(String appletText) {
            this.appletText = appletText;
            return this;
        }

        public Builder setEnableApmDataCompression(boolean enableApmDataCompression) {
            this.enableApmDataCompression = enableApmDataCompression;
            return this;
        }

        public Builder setDisableGetSuperviseInfo(boolean disableGetSuperviseInfo) {
            this.disableGetSuperviseInfo = disableGetSuperviseInfo;
            return this;
        }

        public Builder setAppletAutoAuthorize(boolean appletAutoAuthorize) {
            this.appletAutoAuthorize = appletAutoAuthorize;
            return this;
        }

        public Builder setEnableAppletDebug(boolean enableAppletDebug) {
            this.enableAppletDebug = enableAppletDebug;
            return this;
        }

        /**
         * Adds the default store config first, because the constructor's update() copies
         * finStoreConfigs and apmServer and must see the inserted entry and any apmServer
         * fallback. The config holds the same list object, so later in-place changes to the
         * builder's list, such as an insert by a later build(), show up without update().
         */
        public FinAppConfig build() {
            addDefaultFinStoreConfig();
            finAppConfig = new FinAppConfig(this);
            return finAppConfig;
        }

        /**
         * Pushes the builder's current values into the config made by the last build(); before any
         * build() it does nothing. It does not run addDefaultFinStoreConfig, so server fields
         * changed after build() add no new default entry here.
         */
        public void update() {
            if (finAppConfig != null) {
                finAppConfig.update();
            }
        }
    }

    /**
     * Plain holder read through FinAppConfig.getUiConfig(). The nested configs start as fresh
     * default instances, so they are non-null unless a setter is given null.
     */
    public static class UIConfig {
        private boolean isAlwaysShowBackInDefaultNavigationBar;
        private int navigationBarTitleTextLayoutGravity = 0;
        @StyleRes
        private int navigationBarTitleTextAppearance;
        private boolean isClearNavigationBarNavButtonBackground;
        private boolean isHideFeedbackAndComplaints;
        private boolean isHideBackHome;
        private boolean isHideForwardMenu;
        private boolean isHideSettingMenu;
        private boolean hideTransitionCloseButton;
        private boolean disableSlideCloseAppletGesture;
        /**
         * Defaults to 0, which equals MORE_MENU_DEFAULT; the setter accepts any int.
         */
        private int moreMenuStyle;

        private CapsuleConfig capsuleConfig = new CapsuleConfig();

        /**
         * Its floatMode flag is the value that FinAppConfig.isFloatModel() and update() check.
         */
        private FloatWindowConfig floatWindowConfig = new FloatWindowConfig();

        /**
         * Holds a class name string, not a Class; it is null until setLoadingLayoutCls is called.
         */
        private String loadingLayoutCls;

        private boolean autoAdaptDarkMode;

        private NavHomeConfig navHomeConfig = new NavHomeConfig();

        public static final int MORE_MENU_DEFAULT = 0;
        public static final int MORE_MENU_NORMAL = 1;

        /**
         * Old name for the hideTransitionCloseButton field. Reading or writing through either pair
         * of accessors affects the other.
         */
        @Deprecated
        public boolean isHideNavigationBarCloseButton() {
            return hideTransitionCloseButton;
        }

        @Deprecated
        public void setHideNavigationBarCloseButton(boolean hideNavigationBarCloseButton) {
            this.hideTransitionCloseButton = hideNavigationBarCloseButton;
        }

        public boolean isAlwaysShowBackInDefaultNavigationBar() {
            return isAlwaysShowBackInDefaultNavigationBar;
        }

        public void setAlwaysShowBackInDefaultNavigationBar(boolean alwaysShowBackInDefaultNavigationBar) {
            isAlwaysShowBackInDefaultNavigationBar = alwaysShowBackInDefaultNavigationBar;
        }

        public int getNavigationBarTitleTextLayoutGravity() {
            return navigationBarTitleTextLayoutGravity;
        }

        public void setNavigationBarTitleTextLayoutGravity(int navigationBarTitleTextLayoutGravity) {
            this.navigationBarTitleTextLayoutGravity = navigationBarTitleTextLayoutGravity;
        }

        @StyleRes
        public int getNavigationBarTitleTextAppearance() {
            return navigationBarTitleTextAppearance;
        }

        public void setNavigationBarTitleTextAppearance(@StyleRes int navigationBarTitleTextAppearance) {
            this.navigationBarTitleTextAppearance = navigationBarTitleTextAppearance;
        }

        public boolean isClearNavigationBarNavButtonBackground() {
            return isClearNavigationBarNavButtonBackground;
        }

        public void setClearNavigationBarNavButtonBackground(boolean clearNavigationBarNavButtonBackground) {
            isClearNavigationBarNavButtonBackground = clearNavigationBarNavButtonBackground;
        }

        public boolean isHideFeedbackAndComplaints() {
            return isHideFeedbackAndComplaints;
        }

        public void setHideFeedbackAndComplaints(boolean hideFeedbackAndComplaints) {
            isHideFeedbackAndComplaints = hideFeedbackAndComplaints;
        }

        public boolean isHideBackHome() {
            return isHideBackHome;
        }

        public void setHideBackHome(boolean hideBackHome) {
            isHideBackHome = hideBackHome;
        }

        public boolean isHideForwardMenu() {
            return isHideForwardMenu;
        }

        public void setHideForwardMenu(boolean hideForwardMenu) {
            isHideForwardMenu = hideForwardMenu;
        }

        public boolean isHideSettingMenu() {
            return isHideSettingMenu;
        }

        public void setHideSettingMenu(boolean hideSettingMenu) {
            isHideSettingMenu = hideSettingMenu;
        }

        public boolean isHideTransitionCloseButton() {
            return hideTransitionCloseButton;
        }

        public void setHideTransitionCloseButton(boolean hideTransitionCloseButton) {
            this.hideTransitionCloseButton = hideTransitionCloseButton;
        }

        public boolean isDisableSlideCloseAppletGesture() {
            return disableSlideCloseAppletGesture;
        }

        public void setDisableSlideCloseAppletGesture(boolean disableSlideCloseAppletGesture) {
            this.disableSlideCloseAppletGesture = disableSlideCloseAppletGesture;
        }

        public int getMoreMenuStyle() {
            return moreMenuStyle;
        }

        public void setMoreMenuStyle(int moreMenuStyle) {
            this.moreMenuStyle = moreMenuStyle;
        }

        public CapsuleConfig getCapsuleConfig() {
            return capsuleConfig;
        }

        public void setCapsuleConfig(CapsuleConfig capsuleConfig) {
            this.capsuleConfig = capsuleConfig;
        }

        public NavHomeConfig getNavHomeConfig() {
            return navHomeConfig;
        }

        public void setNavHomeConfig(NavHomeConfig navHomeConfig) {
            this.navHomeConfig = navHomeConfig;
        }

        public FloatWindowConfig getFloatWindowConfig() {
            return floatWindowConfig;
        }

        public void setFloatWindowConfig(FloatWindowConfig floatWindowConfig) {
            this.floatWindowConfig = floatWindowConfig;
        }

        public String getLoadingLayoutCls() {
            return loadingLayoutCls;
        }

        /**
         * Only a class implementing IFinAppletLoadingPage can be passed, but only its getName()
         * string is kept.
         */
        public void setLoadingLayoutCls(Class<? extends IFinAppletLoadingPage> loadingLayoutCls) {
            this.loadingLayoutCls = loadingLayoutCls.getName();
        }

        public boolean isAutoAdaptDarkMode() {
            return autoAdaptDarkMode;
        }

        public void setAutoAdaptDarkMode(boolean autoAdaptDarkMode) {
            this.autoAdaptDarkMode = autoAdaptDarkMode;
        }

        /**
         * Empty marker annotation with SOURCE retention. The compiler drops it, so it has no
         * effect at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface MoreMenuStyle {
        }

        /**
         * Public mutable fields, with light and dark variants for colours and images. Callers
         * change them directly on the instance held by UIConfig.
         */
        public static class CapsuleConfig {
            public float capsuleWidth = 88f;
            public float capsuleHeight = 32f;
            public float capsuleRightMargin = 7f;
            public float capsuleCornerRadius = 5f;
            public float capsuleBorderWidth = 1f;
            public int capsuleBgLightColor = 0x33000000;
            public int capsuleBgDarkColor = 0x80ffffff;
            public int capsuleBorderLightColor = 0x80ffffff;
            public int capsuleBorderDarkColor = 0x26000000;
            public int capsuleDividerLightColor = 0x80ffffff;
            public int capsuleDividerDarkColor = 0x26000000;

            /**
             * Drawable resource ids from the library's own R class.
             */
            public int moreLightImage = R.drawable.miniapps_more_light;
            public int moreDarkImage = R.drawable.miniapps_more_dark;
            public float moreBtnWidth = 32f;
            public float moreBtnLeftMargin = 6f;

            public int closeLightImage = R.drawable.miniapps_close_light;
            public int closeDarkImage = R.drawable.miniapps_close_dark;
            public float closeBtnWidth = 32f;
            public float closeBtnLeftMargin = 6f;
        }

        /**
         * Like CapsuleConfig, public fields with light and dark variants that callers edit in
         * place on the instance held by UIConfig.
         */
        public static class NavHomeConfig {
            public int lightImage = R.drawable.miniapps_home_light;
            public int darkImage = R.drawable.miniapps_home_dark;

            public float width = 44;
            public float height = 32;
            public float leftMargin = 7;
            public float cornerRadius = 5;
            public float borderWidth = 1;

            public int borderLightColor = 0x80ffffff;
            public int borderDarkColor = 0x26000000;
            public int bgLightColor = 0x33000000;
            public int bgDarkColor = 0x80ffffff;
        }

        /**
         * floatMode defaults to false, so isFloatModel() is false unless a caller sets it.
         * Position and size default to 0.
         */
        public static class FloatWindowConfig {
            public boolean floatMode = false;

            public int x;
            public int y;
            public int width;
            public int height;
        }

    }

    /**
     * Public fields set by either constructor. The four-argument form leaves the three channel
     * fields null.
     */
    public static class ForegroundServiceConfig {
        public boolean runWithForegroundService;
        public int notificationIcon;
        public String notificationTitle;
        public String notificationContent;
        @SuppressWarnings({"WeakerAccess", "unused"})
        public String notificationChannelId;
        public String notificationChannelName;
        public String notificationChannelDesc;

        /**
         * @param runWithForegroundService 是否启用前台服务
         * @param notificationIcon         通知小图标
         * @param notificationTitle        通知标题
         * @param notificationContent      通知内容
         */
        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon,
                                       String notificationTitle, String notificationContent) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
        }

        /**
         * @param runWithForegroundService 是否启用前台服务
         * @param notificationIcon         通知小图标
         * @param notificationTitle        通知标题
         * @param notificationContent      通知内容
         * @param notificationChannelId    前台服务通知渠道id
         * @param notificationChannelName  前台服务通知渠道name
         * @param notificationChannelDesc  前台服务通知渠道desc
         */
        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon,
                                       String notificationTitle, String notificationContent,
                                       String notificationChannelId, String notificationChannelName,
                                       String notificationChannelDesc) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
            this.notificationChannelId = notificationChannelId;
            this.notificationChannelName = notificationChannelName;
            this.notificationChannelDesc = notificationChannelDesc;
        }
    }

}
