/*
 * Holds the description of one applet as plain mutable fields: its identity, display text and
 * images, version and group, package location with checksum and parts, gray-release settings,
 * launch timings and the parameters of the current launch. Getters and setters store and return
 * values exactly as given, with no checks and no copies, so a list, map or array passed to a
 * setter stays shared with the caller. getAppTypeText is the only method with logic: it reads
 * finStoreConfig and appType to choose a localized label. The nested StartParams groups the page,
 * launch parameters, scene and referrer data of one launch and compares them by value.
 */
package com.syvonix.lib.applet.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.uniplugins_mopsdk.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FinAppInfo {
    private String appId;
    private String codeId;
    private String appAvatar;
    private String appTitle;
    private String appDescription;
    private String appPath;
    private String appVersion;//小程序版本号
    private String appVersionDescription;//小程序版本描述
    private String groupId;//分组id
    private String groupName;//分组名
    private String appType;
    private String createdBy;
    private String appThumbnail;
    /**
     * Starts at -1 rather than 0 until setSequence assigns a value.
     */
    private int sequence = -1;
    private Map<String, Object> info;
    private long createdTime;
    private StartParams startParams;
    private String fromAppId;
    private FinStoreConfig finStoreConfig;
    private String frameworkVersion;
    private String url;
    private String md5;
    private List<com.syvonix.lib.applet.rest.model.Package> packages;
    @Nullable
    private String cryptInfo;
    /**
     * The accessors drop the "is" prefix of the field name (isGrayVersion, setGrayVersion), as
     * isFromManager and setFromManager do for isFromManager.
     */
    private boolean isGrayVersion;
    private String userId;
    private int developerStatus;
    private long startTime;
    private long launchTime;
    private List<GrayAppletVersionConfig> grayAppletVersionConfigs;
    private boolean isFromManager;
    /**
     * The URL schemes, besides the domain lists, the applet's web views may open; null for none.
     */
    @Nullable
    private String[] customScheme;
    private com.syvonix.lib.applet.rest.model.WechatLoginInfo wechatLoginInfo;
    private List<String> appTag;
    private int privacySettingType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public String getAppAvatar() {
        return appAvatar;
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isGrayVersion() {
        return isGrayVersion;
    }

    public void setGrayVersion(boolean grayVersion) {
        isGrayVersion = grayVersion;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public String getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(String fromAppId) {
        this.fromAppId = fromAppId;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<com.syvonix.lib.applet.rest.model.Package> getPackages() {
        return packages;
    }

    public void setPackages(List<com.syvonix.lib.applet.rest.model.Package> packages) {
        this.packages = packages;
    }

    @Nullable
    public String getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(@Nullable String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs() {
        return grayAppletVersionConfigs;
    }

    public void setGrayAppletVersionConfigs(List<GrayAppletVersionConfig> grayAppletVersionConfigs) {
        this.grayAppletVersionConfigs = grayAppletVersionConfigs;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public boolean isFromManager() {
        return isFromManager;
    }

    public void setFromManager(boolean fromManager) {
        isFromManager = fromManager;
    }

    @Nullable
    public String[] getCustomScheme() {
        return customScheme;
    }

    public void setCustomScheme(@Nullable String[] customScheme) {
        this.customScheme = customScheme;
    }

    public com.syvonix.lib.applet.rest.model.WechatLoginInfo getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    public void setWechatLoginInfo(com.syvonix.lib.applet.rest.model.WechatLoginInfo wechatLoginInfo) {
        this.wechatLoginInfo = wechatLoginInfo;
    }

    public List<String> getAppTag() {
        return appTag;
    }

    public void setAppTag(List<String> appTag) {
        this.appTag = appTag;
    }

    public int getPrivacySettingType() {
        return privacySettingType;
    }

    public void setPrivacySettingType(int privacySettingType) {
        this.privacySettingType = privacySettingType;
    }

    /**
     * Returns the localized label for appType. When the store config names its API server
     * "localApplets", an empty string comes back before appType is read. The five known types each
     * map to a string resource, and any other value yields null, so callers must handle both ""
     * and null. Example: appType "review" on any other server returns the fin_applet_type_review
     * string from the given context.
     */
    public String getAppTypeText(@NonNull Context context) {
        if (finStoreConfig.getApiServer().equals("localApplets")) {
            return "";
        }
        // Every branch of the switch assigns type, including default, so this initial empty string
        // is never returned.
        String type = "";
        switch (appType) {
            case "release":
                type = context.getString(R.string.fin_applet_type_release);
                break;
            case "development":
                type = context.getString(R.string.fin_applet_type_development);
                break;
            case "review":
                type = context.getString(R.string.fin_applet_type_review);
                break;
            case "temporary":
                type = context.getString(R.string.fin_applet_type_temporary);
                break;
            case "trial":
                type = context.getString(R.string.fin_applet_type_trial);
                break;
            default:
                // Unrecognized types give null, which differs from the empty string returned for
                // local applets above.
                type = null;
                break;
        }
        return type;
    }

    /**
     * Carries the launch inputs of one applet start in public, mutable fields; equality and
     * hashing cover all four fields.
     */
    public static class StartParams {

        public String pageURL;
        public String launchParams;
        public String scene;
        /**
         * Kept as parsed JSON rather than text; the String constructor below does the parsing.
         */
        public JsonElement referrerInfo;

        /**
         * The shorter constructors chain downward and fill each omitted value with null.
         */
        public StartParams(String pageURL, String launchParams) {
            this(pageURL, launchParams, null);
        }

        public StartParams(String pageURL, String launchParams, String scene) {
            // The cast selects the JsonElement overload; a bare null would match both
            // four-argument constructors and fail to compile as ambiguous.
            this(pageURL, launchParams, scene, (JsonElement) null);
        }

        public StartParams(String pageURL, String launchParams, String scene, JsonElement referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        /**
         * Parses referrerInfo text with the shared Gson instance from CommonKt. If the text is not
         * valid JSON, the stack trace is printed and referrerInfo stays null, so the object is
         * still built with its other three fields set.
         */
        public StartParams(String pageURL, String launchParams, String scene, String referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            try {
                this.referrerInfo = CommonKt.getGSon().fromJson(referrerInfo, JsonElement.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a new StartParams through the JsonElement constructor with the same four values.
         * The strings are immutable, but referrerInfo is the same JsonElement reference in both
         * objects, so a change to it shows in the original and the copy.
         */
        public StartParams deepCopy() {
            return new StartParams(pageURL, launchParams, scene, referrerInfo);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            // Comparing classes instead of using instanceof means an instance of a subclass never
            // equals a plain StartParams.
            if (obj == null || StartParams.class != obj.getClass()) return false;
            StartParams that = (StartParams) obj;
            // Objects.equals counts two nulls as equal, so params built without scene or referrer
            // data still match each other.
            return Objects.equals(pageURL, that.pageURL) &&
                    Objects.equals(launchParams, that.launchParams) &&
                    Objects.equals(scene, that.scene) &&
                    Objects.equals(referrerInfo, that.referrerInfo);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal instances get equal hash
            // codes when they are used as map keys or set members.
            return Objects.hash(pageURL, launchParams, scene, referrerInfo);
        }
    }
}
