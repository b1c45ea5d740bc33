/*
 * Holds the settings for an embedded mini-program runtime: server credentials and endpoints, the
 * store list, logging, WebView, process, security and UI options. A caller fills the nested
 * Builder through chained setters, some of which strip, clamp or normalize their input, and then
 * calls build(). build() may first insert a default store entry and then constructs the config.
 * The config keeps a reference to its Builder and copies the Builder's settings into itself in
 * update(), so later Builder changes reach it only when update() runs again, directly or through
 * Builder.update(). UIConfig and its nested holders carry appearance values, and the float-mode
 * flag also sets the global activity transition during update().
 */
package com.syvonix.lib.applet.client;

import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.anim.AnimKt;
import com.syvonix.lib.applet.anim.FadeInAnim;
import com.syvonix.lib.applet.api.account_info.AbsOfflineAccountInfoFactory;
import com.syvonix.lib.applet.interfaces.IAppletConfigFactory;
import com.syvonix.lib.applet.interfaces.IFinWatermarkFactory;
import com.syvonix.lib.applet.interfaces.NavigateDelegate;
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage;
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory;
import com.syvonix.xlog.XLogLevel;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Only Builder.build() constructs this class, since the constructor is private. A few setters
 * change single values after building, but the next update() overwrites each of them with the
 * Builder's value.
 */
public class FinAppConfig {

    /**
     * 未设置小程序mixedContentMode
     */
    public static final int MIXED_CONTENT_DEFAULT_MODE = -1;

    /**
     * 小程序并发最大限制
     */
    public static final int MAX_RUNNING_APPLET = 5;

    /**
     * Upper bound that Builder.setAppletIntervalUpdateLimit clamps to. An input of 80 is stored as
     * 50.
     */
    public static final int APPLET_INTERVAL_UPDATE_MAX_LIMIT = 50;
    /**
     * Starting value of the Builder's interval-update limit when its setter is never called. It is
     * private, so callers see it only through getAppletIntervalUpdateLimit().
     */
    private static final int APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT = 3;


    /**
     * The credential and endpoint strings start empty, but update() replaces them with the
     * Builder's values. Those also start empty and are set only through setters annotated to take
     * non-null input.
     */
    @NonNull
    private String sdkKey = "";
    @NonNull
    private String sdkSecret = "";
    @NonNull
    private String sdkFingerprint = "";
    @NonNull
    private String apiUrl = "";
    /**
     * May be filled from the API URL by Builder.addDefaultFinStoreConfig when it is left empty and
     * a default store entry is added.
     */
    private String apmServer = "";
    //api prefix
    @Deprecated
    @NonNull
    private String apiPrefix = "";

    /**
     * 用户的唯一标识
     */
    private String userId;

    /**
     * 产品标识
     */
    private String productIdentification;

    /**
     * 登录后的token
     */
    @Deprecated
    private String jwt;

    @Deprecated
    private String accessToken;

    /**
     * fin-glide 请求是否要加上 jwt
     */
    @Deprecated
    private boolean isGlideWithJWT;

    /**
     * 是否要添加debug工具栏
     */
    private boolean isDebugMode;

    /**
     * 默认外观配置
     */
    private UIConfig uiConfig = new UIConfig();

    /**
     * apm上报主动携带一些自定义信息
     */
    private Map<String, Object> apmExtendInfo;

    /**
     * Kept so that update() can re-read the settings. It is transient, so serializers that honor
     * the modifier leave it out.
     */
    private final transient Builder builder;

    /**
     * 加密类型
     */
    @NonNull
    private String encryptionType;

    /**
     * These two constants are the only values Builder.setEncryptionType accepts. Any other string,
     * including lowercase spellings, falls back to MD5.
     */
    public static final String ENCRYPTION_TYPE_MD5 = "MD5";
    public static final String ENCRYPTION_TYPE_SM = "SM";

    /**
     * 是否禁用系统权限提示
     */
    private boolean disableRequestPermissions;

    /**
     * 需要清空 WebView cookies 的域名
     */
    private List<String> needToRemoveCookiesDomains;

    /**
     * 禁用腾讯X5内核
     */
    private boolean disableTbs;

    /**
     * 自定义WebView User-Agent
     */
    private String customWebViewUserAgent;

    /**
     * 配置webview mixedContentMode
     */
    private int webViewMixedContentMode;

    /**
     * Copied from the Builder and passed into the default FinStoreConfig. This class has no getter
     * for it.
     */
    private boolean encryptServerData;

    /**
     * 定时更新最大限制次数
     */
    private int appletIntervalUpdateLimit;

    /**
     * 最大并行运行的小程序数目
     */
    private int maxRunningApplet;

    /**
     * 多应用商店配置
     */
    @NonNull
    private List<FinStoreConfig> finStoreConfigs;

    /**
     * 以前台服务方式启动小程序进程
     */
    private ForegroundServiceConfig foregroundServiceConfig;

    /**
     * 是否把小程序进程与主进程绑定
     */
    private boolean bindAppletWithMainProcess;

    /**
     * 小程序进程被杀时弹出的提示内容
     */
    private String killAppletProcessNotice;

    //自定义小程序文字 如 miniProgram
    private String appletText;

    //是否启用apm数据压缩
    private boolean enableApmDataCompression;

    //禁用supervise接口
    private boolean disableGetSuperviseInfo;

    //有既定授权体系时为真，小程序自动授权
    private boolean appletAutoAuthorize;

    //强制设置小程序是否开启调试模式，默认不进行设置，打开的小程序随小程序的设置
    private Boolean enableAppletDebug;

    /**
     * 配置程序最大页面数限制，默认为0不限数量
     */
    private int pageCountLimit;

    /**
     * 允许最低 Android SDK VERSION, 不可小于 19，默认为 21（即支持 5.0）
     */
    private int minAndroidSdkVersion = 21;

    /**
     * These are priority-and-flag pairs whose priority defaults to GLOBAL in the Builder. The
     * screenshot and watermark flags also have setters here, which update() overrides.
     */
    private FinAppConfigPriority screenShotPriority;
    private boolean enableScreenShot;
    private FinAppConfigPriority watermarkPriority;
    private boolean enableWatermark;
    /**
     * Transient and held as a live object. The watermark, offline package and offline account
     * factories below are stored as class-name strings instead.
     */
    private transient IAppletConfigFactory appletConfigFactory;
    // watermarkFactory 类名
    private String watermarkFactoryClass;
    // 请求附加header
    private Map<String, String> header;
    // 请求附加header优先级
    private FinAppConfigPriority headerPriority;
    // 离线包路径获取工厂
    private String offlinePackageFactoryClass;
    // api 跳转代理类
    private transient NavigateDelegate navigateDelegate;

    /**
     * Has no initializer here; the Builder supplies XLogLevel.LEVEL_NONE unless setLogLevel was
     * called. The constructor's update() assigns it before any getter can run.
     */
    private XLogLevel logLevel;

    /**
     * The Builder uses -1 as its default too. setLogMaxAliveSec stores any long without a range
     * check.
     */
    private long logMaxAliveSec = -1L;

    /**
     * Absolute path taken from a File in Builder.setXLogDir, or null when never set.
     */
    private String xLogDir = null;

    /**
     * Class name from Builder.setOfflineAccountInfoFactory, or null while unset.
     */
    private String offlineAccountInfoClass = null;

    private boolean ignoreWebviewCertAuth = false;

    /**
     * Builder.setCustomScheme ignores null, so once an array is set it can only be replaced by
     * another array. The array is assigned by reference.
     */
    private String[] customScheme = null;


    /**
     * The builder must be stored before update() is called, because update() reads every value
     * through it.
     */
    private FinAppConfig(Builder builder) {
        this.builder = builder;
        update();
    }

    /**
     * Copies the Builder's current values one field at a time. Lists, maps and arrays are assigned
     * by reference, so the config and its Builder share them. Values changed through this class's
     * own setters (user id, screenshot, watermark, header, header priority, navigate delegate)
     * revert to the Builder's values on each call.
     */
    public void update() {
        sdkKey = builder.sdkKey;
        sdkSecret = builder.sdkSecret;
        sdkFingerprint = builder.sdkFingerprint;
        apiUrl = builder.apiUrl;
        apmServer = builder.apmServer;
        apiPrefix = builder.apiPrefix;

        userId = builder.userId;
        productIdentification = builder.productIdentification;
        jwt = builder.jwt;
        accessToken = builder.accessToken;
        isDebugMode = builder.isDebugMode;
        isGlideWithJWT = builder.isGlideWithJWT;
        // Replaced by the Builder's UIConfig, which stays null unless setUiConfig was called. The
        // new UIConfig() initializer above therefore does not survive construction, and
        // isFloatModel() guards against that null.
        uiConfig = builder.uiConfig;
        apmExtendInfo = builder.apmExtendInfo;
        encryptionType = builder.encryptionType;
        encryptServerData = builder.encryptServerData;
        disableRequestPermissions = builder.disableRequestPermissions;
        needToRemoveCookiesDomains = builder.needToRemoveCookiesDomains;
        disableTbs = builder.disableTbs;
        customWebViewUserAgent = builder.customWebViewUserAgent;
        webViewMixedContentMode = builder.webViewMixedContentMode;
        appletIntervalUpdateLimit = builder.appletIntervalUpdateLimit;
        maxRunningApplet = builder.maxRunningApplet;
        // The config shares this list with the Builder. A default entry inserted by build() shows
        // here, but a new list set through setFinStoreConfigs after building appears only after
        // update().
        finStoreConfigs = builder.finStoreConfigs;
        foregroundServiceConfig = builder.foregroundServiceConfig;
        bindAppletWithMainProcess = builder.bindAppletWithMainProcess;
        killAppletProcessNotice = builder.killAppletProcessNotice;
        appletText = builder.appletText;
        enableApmDataCompression = builder.enableApmDataCompression;
        disableGetSuperviseInfo = builder.disableGetSuperviseInfo;
        appletAutoAuthorize = builder.appletAutoAuthorize;
        enableAppletDebug = builder.enableAppletDebug;
        screenShotPriority = builder.screenShotPriority;
        enableScreenShot = builder.enableScreenShot;
        watermarkPriority = builder.watermarkPriority;
        enableWatermark = builder.enableWatermark;
        appletConfigFactory = builder.appletConfigFactory;
        watermarkFactoryClass = builder.watermarkFactoryClass;
        header = builder.header;
        headerPriority = builder.headerPriority;
        offlinePackageFactoryClass = builder.offlinePackageFactoryClass;
        navigateDelegate = builder.navigateDelegate;
        pageCountLimit = builder.pageCountLimit;
        minAndroidSdkVersion = builder.minAndroidSdkVersion;
        logLevel = builder.logLevel;
        logMaxAliveSec = builder.logMaxAliveSec;
        xLogDir = builder.xLogDir;
        offlineAccountInfoClass = builder.offlineAccountInfoClass;
        ignoreWebviewCertAuth = builder.ignoreWebviewCertAuth;
        customScheme = builder.customScheme;
        // Runs after uiConfig is assigned, so float mode reflects the Builder's UIConfig. When
        // float mode is off, this branch leaves the transition animation as it was.
        if (isFloatModel()) {
            //悬浮窗模式统一使用FadeInAnim转场动画
            AnimKt.setActivityTransitionAnim(FadeInAnim.INSTANCE);
        }
    }

    /**
     * Returns the live Builder. Calling its setters and then update() on either object changes
     * this config in place.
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
     * Changes only this config. The next update() restores the Builder's user id, which the
     * Builder stores with spaces stripped.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProductIdentification() {
        return productIdentification;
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

    public int getWebViewMixedContentMode() {
        return webViewMixedContentMode;
    }

    public int getAppletIntervalUpdateLimit() {
        return appletIntervalUpdateLimit;
    }

    public int getMaxRunningApplet() {
        return maxRunningApplet;
    }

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

    public Boolean getEnableAppletDebug() {
        return enableAppletDebug;
    }

    public boolean isEnableScreenShot() {
        return enableScreenShot;
    }

    /**
     * Overridden by the Builder's value on the next update(), like the watermark flag below.
     */
    public void setEnableScreenShot(boolean enableScreenShot) {
        this.enableScreenShot = enableScreenShot;
    }

    public boolean isEnableWatermark() {
        return enableWatermark;
    }

    public void setEnableWatermark(boolean enableWatermark) {
        this.enableWatermark = enableWatermark;
    }

    public FinAppConfigPriority getScreenShotPriority() {
        return screenShotPriority;
    }

    public FinAppConfigPriority getWatermarkPriority() {
        return watermarkPriority;
    }

    public IAppletConfigFactory getAppletConfigFactory() {
        return appletConfigFactory;
    }

    public String getWatermarkFactoryClass() {
        return watermarkFactoryClass;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    /**
     * Replaces the map reference. The Builder's header map takes its place again on the next
     * update().
     */
    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public FinAppConfigPriority getHeaderPriority() {
        return headerPriority;
    }

    public void setHeaderPriority(FinAppConfigPriority headerPriority) {
        this.headerPriority = headerPriority;
    }

    public String getOfflinePackageFactoryClass() {
        return offlinePackageFactoryClass;
    }

    public NavigateDelegate getNavigateDelegate() {
        return navigateDelegate;
    }

    public void setNavigateDelegate(NavigateDelegate navigateDelegate) {
        this.navigateDelegate = navigateDelegate;
    }

    public int getPageCountLimit() {
        return pageCountLimit;
    }

    public int getMinAndroidSdkVersion() {
        return minAndroidSdkVersion;
    }

    public XLogLevel getLogLevel() {
        return logLevel;
    }

    public long getLogMaxAliveSec() {
        return logMaxAliveSec;
    }

    public String getXLogDir() {
        return xLogDir;
    }

    public String getOfflineAccountInfoClass() {
        return offlineAccountInfoClass;
    }

    public boolean isIgnoreWebviewCertAuth() {
        return ignoreWebviewCertAuth;
    }

    public String[] getCustomScheme() {
        return customScheme;
    }

    /**
     * Collects settings through chained setters, each returning this. build() may prepend a
     * default store entry and then creates the config. The Builder remembers the last config built
     * so that its update() can push later changes into it.
     */
    public static class Builder {

        /**
         * The four connection strings start empty. addDefaultFinStoreConfig adds no default store
         * while the key, secret, API URL or API prefix is still empty.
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
        //api prefix
        @Deprecated
        @NonNull
        private String apiPrefix = "";

        /**
         * 用户的唯一标识
         */
        private String userId = "";

        /**
         * 产品标识
         */
        private String productIdentification = "";

        /**
         * 登录后的token
         */
        @Deprecated
        private String jwt = "";

        @Deprecated
        private String accessToken = "";

        /**
         * fin-glide 请求是否要加上 jwt
         */
        @Deprecated
        private boolean isGlideWithJWT;

        /**
         * 是否要添加debug工具栏
         */
        private boolean isDebugMode;

        /**
         * 默认外观配置
         */
        private UIConfig uiConfig;

        /**
         * 错误日志，业务方内部约定一些自定义信息(如商户号等)
         */
        private Map<String, Object> apmExtendInfo;

        /**
         * 加密类型
         */
        @NonNull
        private String encryptionType = FinAppConfig.ENCRYPTION_TYPE_MD5;

        /**
         * 服务器返回数据是否加密
         */
        private boolean encryptServerData;

        /**
         * 是否禁用系统权限提示
         */
        private boolean disableRequestPermissions;

        /**
         * 需要清空 WebView cookies 的域名
         */
        private List<String> needToRemoveCookiesDomains;

        /**
         * 禁用腾讯X5内核
         */
        private boolean disableTbs;

        /**
         * 自定义WebView User-Agent
         */
        private String customWebViewUserAgent;

        /**
         * 配置webview mixedContentMode
         */
        private int webViewMixedContentMode = FinAppConfig.MIXED_CONTENT_DEFAULT_MODE;

        /**
         * 定时更新最大限制次数，一般不需改动，默认值3次，最大可设置50次
         */
        private int appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT;

        /**
         * 最大并行运行的小程序数目
         */
        private int maxRunningApplet = FinAppConfig.MAX_RUNNING_APPLET;

        /**
         * 多应用商店配置
         */
        @NonNull
        private List<FinStoreConfig> finStoreConfigs = new ArrayList<>();

        /**
         * 以前台服务方式启动小程序进程
         */
        private ForegroundServiceConfig foregroundServiceConfig;

        /**
         * 是否把小程序进程与主进程绑定
         */
        private boolean bindAppletWithMainProcess;

        /**
         * 小程序进程被杀时弹出的提示内容
         */
        private String killAppletProcessNotice;

        //自定义小程序文字 如 miniProgram
        private String appletText;

        //是否启用apm数据压缩
        private boolean enableApmDataCompression;

        //禁用supervise接口
        private boolean disableGetSuperviseInfo;

        //有既定授权体系时为真，小程序自动授权
        private boolean appletAutoAuthorize;

        //强制设置小程序是否开启调试模式，默认不进行设置，打开的小程序随小程序的设置
        private Boolean enableAppletDebug;

        /**
         * 配置程序最大页面数限制，默认为0不限数量
         */
        private int pageCountLimit = 0;

        /**
         * 允许最低 Android SDK VERSION, 不可小于 19，默认为 21（即支持 5.0）
         */
        private int minAndroidSdkVersion = 21;

        // 配置截屏是否可用
        // 默认使用全局配置
        private FinAppConfigPriority screenShotPriority = FinAppConfigPriority.GLOBAL;
        // 仅在单独配置生效时有效
        // 默认打开
        private boolean enableScreenShot = true;

        // 是否显示水印
        // 默认使用全局配置
        private FinAppConfigPriority watermarkPriority = FinAppConfigPriority.GLOBAL;
        // 仅在单独配置生效时有效
        // 默认关闭
        private boolean enableWatermark = false;

        /**
         * Transient, and copied to the config as the same object rather than as a class name.
         */
        private transient IAppletConfigFactory appletConfigFactory;

        /**
         * Set only from a Class through setWatermarkFactory, so it holds a fully qualified class
         * name.
         */
        private String watermarkFactoryClass;

        /**
         * 配置离线包路径获取工厂
         */
        private String offlinePackageFactoryClass;

        /**
         * 发起请求时携带的请求头
         */
        private Map<String, String> header;

        /**
         * 请求头优先级，默认使用全局配置
         * {@link Builder#header}
         */
        private FinAppConfigPriority headerPriority = FinAppConfigPriority.GLOBAL;

        // api 跳转代理类
        private transient NavigateDelegate navigateDelegate;

        /**
         * LEVEL_NONE unless setLogLevel is called. setLogLevel stores whatever it is given, null
         * included.
         */
        private XLogLevel logLevel = XLogLevel.LEVEL_NONE;

        private long logMaxAliveSec = -1L;

        private String xLogDir = null;

        /**
         * Class name from setOfflineAccountInfoFactory, or null while unset.
         */
        private String offlineAccountInfoClass = null;

        private boolean ignoreWebviewCertAuth = false;

        private String[] customScheme = null;

        /**
         * 添加默认应用的商店配置
         */
        private void addDefaultFinStoreConfig() {
            // All four values, including the deprecated API prefix, must be non-empty. Otherwise
            // no default entry is made and the store list stays as setFinStoreConfigs left it.
            if (sdkKey.isEmpty() || sdkSecret.isEmpty() || apiUrl.isEmpty() || apiPrefix.isEmpty()) {
                return;
            }
            // Looks for an entry whose API server equals apiUrl as an exact string comparison. Any
            // match means the default is already present.
            boolean has = false;
            for (FinStoreConfig config : finStoreConfigs) {
                if (config.getApiServer().equals(apiUrl)) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                // An empty APM server falls back to the API URL. The fallback is written back to
                // the Builder field, so the config's getApmServer() returns it too.
                if (apmServer.isEmpty()) {
                    apmServer = apiUrl;
                }
                // Inserted at index 0 so the default store comes before stores from
                // setFinStoreConfigs. Example: with servers B and C in the list and apiUrl A, the
                // list becomes A, B, C. With apiUrl B, it stays B, C.
                finStoreConfigs.add(0, new FinStoreConfig(sdkKey, sdkSecret, apiUrl, apmServer, apiPrefix, sdkFingerprint, encryptionType, encryptServerData));
            }
        }

        /**
         * Removes only the plain space character, because the pattern is a single space; tabs and
         * line breaks stay. Example: " ab c " becomes "abc".
         */
        private String removeAllWhiteSpaces(@NonNull String str) {
            return str.replaceAll(" ", "");
        }

        /**
         * Old name kept as an alias. It forwards to setSdkKey, so the same space stripping
         * applies.
         */
        @Deprecated
        public Builder setAppKey(@NonNull String appId) {
            return setSdkKey(appId);
        }

        /**
         * Strips spaces only. An empty key keeps addDefaultFinStoreConfig from adding a default
         * store.
         */
        public Builder setSdkKey(@NonNull String appId) {
            this.sdkKey = removeAllWhiteSpaces(appId);
            return this;
        }

        @Deprecated
        public Builder setAppSecret(@NonNull String appSecret) {
            return setSdkSecret(appSecret);
        }

        public Builder setSdkSecret(@NonNull String appSecret) {
            this.sdkSecret = removeAllWhiteSpaces(appSecret);
            return this;
        }

        /**
         * Unlike the key and secret, the fingerprint is stored as given, spaces included.
         */
        public Builder setSdkFingerprint(@NonNull String sdkFingerprint) {
            this.sdkFingerprint = sdkFingerprint;
            return this;
        }

        /**
         * Strips spaces, then at most one trailing slash. Example: " host/api/ " becomes
         * "host/api", while "host/api//" becomes "host/api/".
         */
        public Builder setApiUrl(@NonNull String apiUrl) {
            this.apiUrl = removeAllWhiteSpaces(apiUrl);
            if (this.apiUrl.endsWith("/")) {
                this.apiUrl = this.apiUrl.substring(0, this.apiUrl.length() - 1);
            }
            return this;
        }

        /**
         * Applies the same normalization as setApiUrl. Leaving this empty lets
         * addDefaultFinStoreConfig use the API URL instead.
         */
        public Builder setApmServer(@NonNull String apmServer) {
            this.apmServer = removeAllWhiteSpaces(apmServer);
            if (this.apmServer.endsWith("/")) {
                this.apmServer = this.apmServer.substring(0, this.apmServer.length() - 1);
            }
            return this;
        }

        /**
         * Removes spaces, then makes sure the value has a trailing and a leading slash; the two
         * checks are independent. Example: "v1" becomes "v1/" and then "/v1/", while "/v1/" passes
         * through unchanged. The result is never empty, so calling this always satisfies the
         * prefix check in addDefaultFinStoreConfig.
         */
        @Deprecated
        public Builder setApiPrefix(@NonNull String apiPrefix) {
            this.apiPrefix = removeAllWhiteSpaces(apiPrefix);
            if (!this.apiPrefix.endsWith("/")) {
                this.apiPrefix = this.apiPrefix + "/";
            }
            if (!this.apiPrefix.startsWith("/")) {
                this.apiPrefix = "/" + this.apiPrefix;
            }
            return this;
        }

        /**
         * An empty list is ignored and the previous list is kept. Otherwise the list is replaced
         * by one without duplicate API servers, keeping the first entry for each server in input
         * order. Example: servers A, B, A give A, B.
         */
        public Builder setFinStoreConfigs(@NonNull List<FinStoreConfig> finStoreConfigs) {
            if (finStoreConfigs.isEmpty()) {
                return this;
            }
            this.finStoreConfigs = CollectionsKt.distinctBy(finStoreConfigs, new Function1<FinStoreConfig, Object>() {
                @Override
                public Object invoke(FinStoreConfig config) {
                    return config.getApiServer();
                }
            });
            return this;
        }

        /**
         * Spaces are stripped from the user id before it is stored; the config picks it up on
         * build or update.
         */
        public Builder setUserId(@NonNull String userId) {
            this.userId = removeAllWhiteSpaces(userId);
            return this;
        }

        public Builder setProductIdentification(@NonNull String productIdentification) {
            this.productIdentification = removeAllWhiteSpaces(productIdentification);
            return this;
        }

        /**
         * The token is stored as given, without the space stripping used for ids and keys.
         */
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
        public Builder setGlideWithJWT(boolean glideWithJWT) {
            this.isGlideWithJWT = glideWithJWT;
            return this;
        }

        /**
         * Leaving this unset keeps uiConfig null in the built config, which isFloatModel() treats
         * as not floating.
         */
        public Builder setUiConfig(UIConfig uiConfig) {
            this.uiConfig = uiConfig;
            return this;
        }

        public Builder setApmExtendInfo(Map<String, Object> apmExtendInfo) {
            this.apmExtendInfo = apmExtendInfo;
            return this;
        }

        /**
         * Accepts only the exact strings MD5 and SM, case included. Anything else, for example
         * "sm", resets the type to MD5 rather than keeping the earlier value.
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

        public Builder setWebViewMixedContentMode(int webViewMixedContentMode) {
            this.webViewMixedContentMode = webViewMixedContentMode;
            return this;
        }

        /**
         * Clamps to the range 0 to 50. Example: 80 becomes 50, -2 becomes 0 and 10 stays 10.
         */
        public Builder setAppletIntervalUpdateLimit(int appletIntervalUpdateLimit) {
            if (appletIntervalUpdateLimit > APPLET_INTERVAL_UPDATE_MAX_LIMIT) {
                this.appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_MAX_LIMIT;
            } else {
                this.appletIntervalUpdateLimit = Math.max(appletIntervalUpdateLimit, 0);
            }
            return this;
        }

        /**
         * Values above 5, and any value that is zero or negative, fall back to 5. Example: 0 and 7
         * both become 5, while 3 stays 3.
         */
        public Builder setMaxRunningApplet(int maxRunningApplet) {
            if (maxRunningApplet > FinAppConfig.MAX_RUNNING_APPLET || maxRunningApplet <= 0) {
                this.maxRunningApplet = FinAppConfig.MAX_RUNNING_APPLET;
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

        public Builder setEnableAppletDebug(Boolean enableAppletDebug) {
            this.enableAppletDebug = enableAppletDebug;
            return this;
        }

        public Builder setScreenShotPriority(FinAppConfigPriority priority) {
            this.screenShotPriority = priority;
            return this;
        }

        public Builder setEnableScreenShot(boolean enableScreenShot) {
            this.enableScreenShot = enableScreenShot;
            return this;
        }

        public Builder setWatermarkPriority(FinAppConfigPriority priority) {
            this.watermarkPriority = priority;
            return this;
        }

        public Builder setEnableWatermark(boolean enableWatermark) {
            this.enableWatermark = enableWatermark;
            return this;
        }

        public Builder setAppletConfigFactory(IAppletConfigFactory appletConfigFactory) {
            this.appletConfigFactory = appletConfigFactory;
            return this;
        }

        public Builder setWatermarkFactory(Class<? extends IFinWatermarkFactory> watermarkFactory) {
            this.watermarkFactoryClass = watermarkFactory.getName();
            return this;
        }

        public Builder setHeader(Map<String, String> header) {
            this.header = header;
            return this;
        }

        public Builder setHeaderPriority(FinAppConfigPriority headerPriority) {
            this.headerPriority = headerPriority;
            return this;
        }

        public Builder setOfflinePackageFactory(Class<? extends AbsOfflinePackageFactory> offlinePackageFactory) {
            this.offlinePackageFactoryClass = offlinePackageFactory.getName();
            return this;
        }

        public Builder setNavigateDelegate(NavigateDelegate navigateDelegate) {
            this.navigateDelegate = navigateDelegate;
            return this;
        }

        /**
         * Stored as given, with no range check, unlike the interval and running-applet limits.
         */
        public Builder setPageCountLimit(int pageCountLimit) {
            this.pageCountLimit = pageCountLimit;
            return this;
        }

        /**
         * Raises anything below 19 to 19 and keeps higher values. Example: 16 becomes 19 and 24
         * stays 24.
         */
        public Builder setMinAndroidSdkVersion(int minAndroidSdkVersion) {
            if (minAndroidSdkVersion < 19) {
                this.minAndroidSdkVersion = 19;
            } else {
                this.minAndroidSdkVersion = minAndroidSdkVersion;
            }
            return this;
        }

        public Builder setLogLevel(XLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLogMaxAliveSec(long logMaxAliveSec) {
            this.logMaxAliveSec = logMaxAliveSec;
            return this;
        }

        /**
         * Keeps only the File's absolute path, resolved at the time of the call.
         */
        public Builder setXLogDir(File dir) {
            this.xLogDir = dir.getAbsolutePath();
            return this;
        }

        /**
         * Like the watermark and offline package factories, only the class name is stored.
         */
        public Builder setOfflineAccountInfoFactory(Class<? extends AbsOfflineAccountInfoFactory> offlineAccountInfoFactory) {
            this.offlineAccountInfoClass = offlineAccountInfoFactory.getName();
            return this;
        }

        public Builder setIgnoreWebviewCertAuth(boolean ignoreWebviewCertAuth) {
            this.ignoreWebviewCertAuth = ignoreWebviewCertAuth;
            return this;
        }

        /**
         * A null array is ignored, so a scheme list cannot be cleared once it is set.
         */
        public Builder setCustomScheme(String[] customScheme) {
            if (customScheme != null) {
                this.customScheme = customScheme;
            }
            return this;
        }

        /**
         * The config from the latest build(). Builder.update() targets only this one.
         */
        private transient FinAppConfig finAppConfig;

        /**
         * Each call adds the default store if it is missing and creates a new FinAppConfig. Two
         * calls therefore give two configs that share this Builder and its lists. The duplicate
         * check in addDefaultFinStoreConfig stops the default entry from being added twice.
         */
        public FinAppConfig build() {
            // Must run before the constructor, because the constructor's update() copies
            // finStoreConfigs and apmServer, which this step may change.
            addDefaultFinStoreConfig();
            finAppConfig = new FinAppConfig(this);
            return finAppConfig;
        }

        /**
         * Does nothing before build(). It does not rerun addDefaultFinStoreConfig, so connection
         * strings changed after build() add no store entry.
         */
        public void update() {
            if (finAppConfig != null) {
                finAppConfig.update();
            }
        }
    }


    /**
     * A mutable holder of navigation bar, menu, capsule, loading and progress-bar options, changed
     * through setters after creation. The nested config objects start with their defaults and can
     * be replaced whole.
     */
    public static class UIConfig {

        public UIConfig() {
        }

        /**
         * 是否在默认标题栏上显示返回按钮，在小程序最底层的页面生效
         */
        private boolean isAlwaysShowBackInDefaultNavigationBar;

        /**
         * 导航栏标题文本控件布局对齐方式，相对于左右空余空间的处理（该参数不影响标题文字内容对齐方式），默认左对齐。参见 {@link Gravity}用法
         */
        private int navigationBarTitleTextLayoutGravity = 0;
        /**
         * 导航栏标题文字样式资源 ID
         */
        @StyleRes
        private int navigationBarTitleTextAppearance;
        /**
         * 导航栏背景点击状态 默认为透明 false
         */
        private boolean isClearNavigationBarNavButtonBackground;
        /**
         * 是否隐藏导航栏内 意见反馈和投诉，主要用于专属小程序 默认显示 false
         */
        private boolean isHideFeedbackAndComplaints;
        /**
         * 是否隐藏导航栏内 返回首页
         */
        private boolean isHideBackHome;
        /**
         * 控制导航栏内 返回首页的显隐优先级
         */
        private FinAppConfigPriority isHideBackHomePriority = FinAppConfigPriority.GLOBAL;

        /**
         * 是否隐藏导航栏内 前进
         */
        private boolean isHideForwardMenu;
        /**
         * 是否隐藏导航栏内 设置
         */
        private boolean isHideSettingMenu;
        /**
         * 是否隐藏导航栏内 重新加载
         */
        private boolean isHideRefreshMenu;

        /**
         * 是否隐藏转场时显示的关闭按钮
         */
        private boolean hideTransitionCloseButton;

        /**
         * 禁止上拉关闭小程序
         */
        private boolean disableSlideCloseAppletGesture;

        /**
         * 更多菜单样式，兼容模式；风格模式
         */
        private int moreMenuStyle;

        /**
         * 胶囊布局配置
         */
        private CapsuleConfig capsuleConfig = new CapsuleConfig();

        /**
         * 悬浮窗配置项
         */
        private FloatWindowConfig floatWindowConfig = new FloatWindowConfig();

        /**
         * 小程序加载自定义view
         */
        private String loadingLayoutCls;
        /**
         * 是否开启自动适配暗黑模式
         */
        private boolean autoAdaptDarkMode;

        /**
         * 是否隐藏进度条
         */
        private boolean hideWebViewProgressBar;

        /**
         * 进度条颜色
         */
        private int webViewProgressBarColor = Color.WHITE;

        /**
         * 去首页按钮配置
         */
        private NavHomeConfig navHomeConfig = new NavHomeConfig();

        /**
         * Defaults to 0, which Android never assigns as a resource id.
         */
        @DrawableRes
        private int navigateBarBackImageRes = 0;

        /**
         * 是否隐藏胶囊内关闭小程序的按钮
         */
        private boolean hideCapsuleCloseButton = false;

        /**
         * 是否隐藏导航栏上的关闭按钮（中间转场时显示）<br>
         * 请使用 {@link #isHideTransitionCloseButton()} 方法
         */
        @Deprecated
        public boolean isHideNavigationBarCloseButton() {
            // Shares its field with isHideTransitionCloseButton, so both names report the same
            // value.
            return hideTransitionCloseButton;
        }

        /**
         * 请使用 {@link #setHideTransitionCloseButton(boolean)} 方法
         */
        @Deprecated
        public void setHideNavigationBarCloseButton(boolean hideTransitionCloseButton) {
            this.hideTransitionCloseButton = hideTransitionCloseButton;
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
            return this.navigationBarTitleTextAppearance;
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

        public FinAppConfigPriority getIsHideBackHomePriority() {
            return isHideBackHomePriority;
        }

        public void setIsHideBackHomePriority(FinAppConfigPriority isHideBackHomePriority) {
            this.isHideBackHomePriority = isHideBackHomePriority;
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

        public boolean isHideRefreshMenu() {
            return isHideRefreshMenu;
        }

        public void setHideRefreshMenu(boolean hideRefreshMenu) {
            isHideRefreshMenu = hideRefreshMenu;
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
         * Stores the name of the given loading page class, not an instance.
         */
        public void setLoadingLayoutCls(Class<? extends IFinAppletLoadingPage> loadingLayoutCls) {
            this.loadingLayoutCls = loadingLayoutCls.getName();
        }

        /**
         * 是否开启小程序跟随系统一起进入暗黑模式
         *
         * @return Ture or False
         */
        public boolean isAutoAdaptDarkMode() {
            return autoAdaptDarkMode;
        }

        public void setAutoAdaptDarkMode(boolean autoAdaptDarkMode) {
            this.autoAdaptDarkMode = autoAdaptDarkMode;
        }

        public boolean isHideWebViewProgressBar() {
            return hideWebViewProgressBar;
        }

        public void setHideWebViewProgressBar(boolean hideWebViewProgressBar) {
            this.hideWebViewProgressBar = hideWebViewProgressBar;
        }

        public int getWebViewProgressBarColor() {
            return webViewProgressBarColor;
        }

        public void setWebViewProgressBarColor(int webViewProgressBarColor) {
            this.webViewProgressBarColor = webViewProgressBarColor;
        }

        public int getNavigateBarBackImageRes() {
            return navigateBarBackImageRes;
        }

        public void setNavigateBarBackImageRes(int navigateBarBackImageRes) {
            this.navigateBarBackImageRes = navigateBarBackImageRes;
        }

        public boolean isHideCapsuleCloseButton() {
            return hideCapsuleCloseButton;
        }

        public void setHideCapsuleCloseButton(boolean hideCapsuleCloseButton) {
            this.hideCapsuleCloseButton = hideCapsuleCloseButton;
        }

        /**
         * Public fields with defaults, read and written directly. Each icon, border and background
         * value has a light and a dark variant.
         */
        public static class NavHomeConfig {
            /**
             * light图标
             */
            public int lightImage = R.drawable.fin_applet_capsule_home_light;
            /**
             * dark图标
             */
            public int darkImage = R.drawable.fin_applet_capsule_home_dark;
            /**
             * 宽度
             */
            public float width = 44;
            /**
             * 高度
             */
            public float height = 32;
            /**
             * 距离左侧按钮间距
             */
            public float leftMargin = 8;
            /**
             * 圆角
             */
            public float cornerRadius = 5;
            /**
             * 边框粗细
             */
            public float borderWidth = 0.75f;
            /**
             * 边框颜色（亮色模式）
             */
            public int borderLightColor = 0x80FFFFFF;
            /**
             * 边框颜色（暗色模式）
             */
            public int borderDarkColor = 0x26000000;
            /**
             * 背景颜色（亮色模式）
             */
            public int bgLightColor = 0x33000000;
            /**
             * 背景颜色（暗色模式）
             */
            public int bgDarkColor = 0x80FFFFFF;
        }

        /**
         * floatMode is the value isFloatModel() reads. The position and size fields default to 0.
         */
        public static class FloatWindowConfig {
            /**
             * 小程序是否以悬浮窗模式运行
             */
            public boolean floatMode = false;
            /**
             * 悬浮窗坐标x
             */
            public int x;
            /**
             * 悬浮窗坐标y
             */
            public int y;
            /**
             * 悬浮窗宽度
             */
            public int width;
            /**
             * 悬浮窗高度
             */
            public int height;
        }

        /**
         * Public fields with defaults, read and written directly. Each colour and icon comes in a
         * light and a dark variant.
         */
        public static class CapsuleConfig {

            /**
             * 胶囊宽度
             */
            public float capsuleWidth = 88;
            /**
             * 胶囊高度
             */
            public float capsuleHeight = 32;
            /**
             * 胶囊距离右边间距
             */
            public float capsuleRightMargin = 8;
            /**
             * 胶囊边框圆角
             */
            public float capsuleCornerRadius = 5;
            /**
             * 胶囊边框粗细
             */
            public float capsuleBorderWidth = 0.75f;
            /**
             * 胶囊背景颜色（亮色模式）
             */
            public int capsuleBgLightColor = 0x33000000;
            /**
             * 胶囊背景颜色（暗色模式）
             */
            public int capsuleBgDarkColor = 0x80FFFFFF;
            /**
             * 胶囊边框颜色（亮色模式）
             */
            public int capsuleBorderLightColor = 0x80FFFFFF;
            /**
             * 胶囊边框颜色（暗色模式）
             */
            public int capsuleBorderDarkColor = 0x26000000;
            /**
             * 胶囊分割线颜色（亮色模式）
             */
            public int capsuleDividerLightColor = 0x80FFFFFF;
            /**
             * 胶囊分割线颜色（暗色模式）
             */
            public int capsuleDividerDarkColor = 0x26000000;

            /**
             * more按钮图标（亮色模式）
             */
            public int moreLightImage = R.drawable.fin_applet_capsule_more_light;
            /**
             * more按钮图标（暗色模式）
             */
            public int moreDarkImage = R.drawable.fin_applet_capsule_more_dark;
            /**
             * more按钮宽度（响应区域）
             */
            public float moreBtnWidth = 32;
            /**
             * more按钮距离左侧按钮间距
             */
            public float moreBtnLeftMargin = 6;
            /**
             * 关闭按钮图标（亮色模式）
             */
            public int closeLightImage = R.drawable.fin_applet_capsule_close_light;
            /**
             * 关闭按钮图标（暗色模式）
             */
            public int closeDarkImage = R.drawable.fin_applet_capsule_close_dark;
            /**
             * 关闭按钮宽度（响应区域）
             */
            public float closeBtnWidth = 32;
            /**
             * 关闭按钮距离左侧按钮间距
             */
            public float closeBtnLeftMargin = 6;
        }

        /**
         * Source-retention IntDef: lint checks annotated ints against the two constants below, and
         * nothing of it remains at run time. The default moreMenuStyle of 0 equals
         * MORE_MENU_DEFAULT.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({MORE_MENU_DEFAULT, MORE_MENU_NORMAL})
        public @interface MoreMenuStyle {
        }

        public static final int MORE_MENU_DEFAULT = 0;
        public static final int MORE_MENU_NORMAL = 1;


    }


    /**
     * Public fields set through one of two constructors. The four-argument form leaves the channel
     * id, name and description null.
     */
    public static class ForegroundServiceConfig {
        // 是否以前台服务运行
        public boolean runWithForegroundService;
        // 通知icon
        public int notificationIcon;
        // 通知标题
        public String notificationTitle;
        // 通知内容
        public String notificationContent;
        // channelId
        public String notificationChannelId;
        // channelName
        public String notificationChannelName;
        // channelDesc
        public String notificationChannelDesc;

        /**
         * @param runWithForegroundService 是否以前台服务运行
         * @param notificationIcon         通知icon
         * @param notificationTitle        通知标题
         * @param notificationContent      通知内容
         */
        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon, String notificationTitle, String notificationContent) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
        }

        /**
         * @param runWithForegroundService 是否以前台服务运行
         * @param notificationIcon         通知icon
         * @param notificationTitle        通知标题
         * @param notificationContent      通知内容
         * @param notificationChannelId    channelId
         * @param notificationChannelName  channelName
         * @param notificationChannelDesc  channelDesc
         */
        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon, String notificationTitle, String notificationContent, String notificationChannelId, String notificationChannelName, String notificationChannelDesc) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
            this.notificationChannelId = notificationChannelId;
            this.notificationChannelName = notificationChannelName;
            this.notificationChannelDesc = notificationChannelDesc;
        }
    }

    /**
     * True only when a UIConfig is present and its FloatWindowConfig has floatMode set. A null
     * uiConfig, which happens when setUiConfig was never called, counts as false.
     */
    public boolean isFloatModel() {
        return uiConfig != null && uiConfig.floatWindowConfig.floatMode;
    }
}
