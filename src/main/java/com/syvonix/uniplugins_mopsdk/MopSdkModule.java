/*
 * Bridges uni-app JavaScript calls to the applet SDK reached through FinAppClient.INSTANCE.
 * initialize turns the JS options object into an SDK config and starts the SDK. It then registers
 * an IAppletHandler that reads this module's fields (menu items, user info, gray configs and JS
 * callbacks) each time the SDK asks, so the setter methods take effect on the next query whether
 * they run before or after initialize. When the SDK hands over a callback that needs an answer,
 * the callback is stored in the static callbackMap under a random id and the id is sent to JS. JS
 * answers later through onSuccess or onFail with that id. The other methods mostly forward to the
 * applet API manager and wrap SDK results in JSONObjects with code and message keys.
 */
package com.syvonix.uniplugins_mopsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.sdk.api.IAppletApiManager;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback;
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager;
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager;
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest;
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The IAppletHandler created in initialize captures this instance. The SDK therefore reads the
 * fields of the module instance that ran initialize, and values set through another instance's
 * setters are not seen by that handler.
 */
public class MopSdkModule extends UniModule {
    /**
     * 灰度发布数据对象
     */
    private List<GrayAppletVersionConfig> grayAppletVersionConfigs = null;

    /**
     * 关闭小程序按钮点击回调
     */
    private UniJSCallback onCloseButtonClicked = null;

    /**
     * 用户选择头像回调
     */
    private UniJSCallback onChooseAvatar = null;

    /**
     * 获取用户手机号回调
     */
    private UniJSCallback onGetPhoneNumber = null;

    /**
     * 注册的菜单项列表
     */
    private List<MoreMenuItem> registeredMoreMenuItems = null;

    /**
     * 注册的菜单项回调
     */
    private UniJSCallback onRegisteredMoreMenuItemClicked = null;

    /**
     * 用户信息
     */
    private Map<String, String> useInfo = null;


    /**
     * 初始化 SDK
     *
     * @param options
     */
    @UniJSMethod(uiThread = false)
    public void initialize(@NotNull JSONObject options, final UniJSCallback onSuccess, final UniJSCallback onFail) {
        try {
            // Inside the SDK's own process, initialize returns at once and neither onSuccess nor
            // onFail is invoked.
            if (FinAppClient.INSTANCE.isFinAppProcess(getApplication())) {
                return;
            }
            FinAppConfig finAppConfig = null;
            FinAppConfig.Builder builder = null;
            String apiUrl;
            String apmUrl;
            try {
                apiUrl = options.getString("apiServer");
                apmUrl = options.getString("apmServer");
                // When apiServer is missing or empty, apmServer is used as the API URL instead.
                // Both can be null, in which case apiUrl stays null and the override below is
                // skipped.
                if (apiUrl == null || "".equals(apiUrl)) {
                    apiUrl = apmUrl;
                }
                // Every colour key read below is removed from its nested object before it may be
                // put back. All edits to options must finish before options is serialized below,
                // because the builder is parsed from whatever is left here.
                JSONObject uiConfig = options.getJSONObject("uiConfig");
                if (uiConfig != null) {
                    JSONObject capsuleConfig = uiConfig.getJSONObject("capsuleConfig");
                    if (capsuleConfig != null) {
                        String capsuleBgLightColor = capsuleConfig.getString("capsuleBgLightColor");
                        capsuleConfig.remove("capsuleBgLightColor");
                        // A null or empty colour leaves the key removed, so it is absent when
                        // options is serialized. Otherwise the hex string is parsed as a long and
                        // cast to int. For example "FFFFFFFF" gives 4294967295, which wraps to -1,
                        // and "FF0000" gives 16711680. A prefix such as "#" or "0x" makes
                        // parseLong throw, and the catch below reports "初始化参数错误".
                        if (capsuleBgLightColor != null && !"".equals(capsuleBgLightColor)) {
                            capsuleConfig.put("capsuleBgLightColor", (int) Long.parseLong(capsuleBgLightColor, 16));
                        }

                        String capsuleBgDarkColor = capsuleConfig.getString("capsuleBgDarkColor");
                        capsuleConfig.remove("capsuleBgDarkColor");
                        if (capsuleBgDarkColor != null && !"".equals(capsuleBgDarkColor)) {
                            capsuleConfig.put("capsuleBgDarkColor", (int) Long.parseLong(capsuleBgDarkColor, 16));
                        }
                        String capsuleBorderLightColor = capsuleConfig.getString("capsuleBorderLightColor");
                        capsuleConfig.remove("capsuleBorderLightColor");
                        if (capsuleBorderLightColor != null && !"".equals(capsuleBorderLightColor)) {
                            capsuleConfig.put("capsuleBorderLightColor", (int) Long.parseLong(capsuleBorderLightColor, 16));
                        }
                        String capsuleBorderDarkColor = capsuleConfig.getString("capsuleBorderDarkColor");
                        capsuleConfig.remove("capsuleBorderDarkColor");
                        if (capsuleBorderDarkColor != null && !"".equals(capsuleBorderDarkColor)) {
                            capsuleConfig.put("capsuleBorderDarkColor", (int) Long.parseLong(capsuleBorderDarkColor, 16));
                        }

                        // 胶囊 分割线颜色 亮色模式
                        String capsuleDividerLightColor = capsuleConfig.getString("capsuleDividerLightColor");
                        capsuleConfig.remove("capsuleDividerLightColor");
                        if (capsuleDividerLightColor != null && !"".equals(capsuleDividerLightColor)) {
                            capsuleConfig.put("capsuleDividerLightColor", (int) Long.parseLong(capsuleDividerLightColor, 16));
                        }

                        // 胶囊 分割线颜色 暗黑模式
                        String capsuleDividerDarkColor = capsuleConfig.getString("capsuleDividerDarkColor");
                        capsuleConfig.remove("capsuleDividerDarkColor");
                        if (capsuleDividerDarkColor != null && !"".equals(capsuleDividerDarkColor)) {
                            capsuleConfig.put("capsuleDividerDarkColor", (int) Long.parseLong(capsuleDividerDarkColor, 16));
                        }
                    }

                    // navHomeConfig gets the same treatment as capsuleConfig: each of its four
                    // colour keys is removed and re-added as an int only when non-empty.
                    JSONObject navHomeConfig = uiConfig.getJSONObject("navHomeConfig");
                    if (navHomeConfig != null) {
                        String gapBorderLightColor = navHomeConfig.getString("borderLightColor");
                        navHomeConfig.remove("borderLightColor");
                        if (gapBorderLightColor != null && !"".equals(gapBorderLightColor)) {
                            navHomeConfig.put("borderLightColor", (int) Long.parseLong(gapBorderLightColor, 16));
                        }

                        // 边框颜色 暗黑模式
                        String gapBorderDarkColor = navHomeConfig.getString("borderDarkColor");
                        navHomeConfig.remove("borderDarkColor");
                        if (gapBorderDarkColor != null && !"".equals(gapBorderDarkColor)) {
                            navHomeConfig.put("borderDarkColor", (int) Long.parseLong(gapBorderDarkColor, 16));
                        }

                        // 背景色 亮色模式
                        String gapBgLightColor = navHomeConfig.getString("bgLightColor");
                        navHomeConfig.remove("bgLightColor");
                        if (gapBgLightColor != null && !"".equals(gapBgLightColor)) {
                            navHomeConfig.put("bgLightColor", (int) Long.parseLong(gapBgLightColor, 16));
                        }

                        // 背景色 暗黑模式
                        String gapBgDarkColor = navHomeConfig.getString("bgDarkColor");
                        navHomeConfig.remove("bgDarkColor");
                        if (gapBgDarkColor != null && !"".equals(gapBgDarkColor)) {
                            navHomeConfig.put("bgDarkColor", (int) Long.parseLong(gapBgDarkColor, 16));
                        }
                    }

                }
                // fastjson maps the remaining option keys onto FinAppConfig.Builder properties, so
                // the colour ints written above reach the builder in place of the original
                // strings.
                builder = JSONObject.parseObject(options.toJSONString(), FinAppConfig.Builder.class);
                // The override applies only when the URL starts with "http", which also covers
                // "https". Otherwise the builder keeps whatever apiUrl it parsed from options.
                if (apiUrl != null && (apiUrl.startsWith("https") || apiUrl.startsWith("http"))) {
                    builder.setApiUrl(apiUrl);
                }
                finAppConfig = builder.build();
                // If the caller supplied no store configs, a single one is built from the
                // top-level config values, so the SDK always receives at least one store.
                if (finAppConfig.getFinStoreConfigs() == null || finAppConfig.getFinStoreConfigs().isEmpty()) {
                    // getBooleanValue yields false when the key is missing.
                    Boolean encryptServerData = options.getBooleanValue("encryptServerData");
                    List<FinStoreConfig> finStoreConfigs = new ArrayList<>();
                    FinStoreConfig fsc = new FinStoreConfig(
                            finAppConfig.getSdkKey()
                            , finAppConfig.getSdkSecret()
                            , finAppConfig.getApiUrl()
                            , finAppConfig.getApmServer()
                            , finAppConfig.getApiPrefix()
                            , finAppConfig.getSdkFingerprint()
                            , finAppConfig.getEncryptionType()
                            , encryptServerData == null ? false : encryptServerData
                    );
                    finStoreConfigs.add(fsc);
                    builder.setFinStoreConfigs(finStoreConfigs);
                    // The config is built a second time so that finAppConfig carries the store
                    // list just set on the builder.
                    finAppConfig = builder.build();
                }
            } catch (Exception exception) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "fail");
                jsonObject.put("msg", "初始化参数错误");
                if (onFail != null) {
                    onFail.invoke(jsonObject);
                }
                return;
            }
            // Success passes the SDK's data through unchanged. Errors are wrapped as {code, msg}
            // with the SDK's numeric code. Progress reports are dropped.
            FinAppClient.INSTANCE.init(getApplication(), finAppConfig, new FinCallback<Object>() {
                @Override
                public void onSuccess(@Nullable Object data) {
                    // SDK初始化成功
                    if (onSuccess != null) {
                        onSuccess.invoke(data);
                    }
                }

                @Override
                public void onError(int code, @NotNull String msg) {
                    // SDK初始化错误
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", code);
                    jsonObject.put("msg", msg);
                    if (onFail != null) {
                        onFail.invoke(jsonObject);
                    }
                }

                @Override
                public void onProgress(int finished, @NotNull String msg) {
                    // SDK初始化过程中的进度的回调
                }
            });
            // The handler is set right after the init call returns; it does not wait for init's
            // onSuccess.
            FinAppClient.INSTANCE.getAppletApiManager().setAppletHandler(new IAppletHandler() {
                @Override
                public boolean launchApp(@Nullable String appId) {
                    // launchApp, feedback and contact all return false, so this handler does no
                    // work for them.
                    return false;
                }

                @Override
                public boolean feedback(@NotNull Bundle bundle) {
                    return false;
                }

                @Override
                public boolean contact(@NotNull org.json.JSONObject options) {
                    return false;
                }

                public void shareAppMessage(@NotNull String channel, @Nullable Bitmap image, @NotNull final IAppletHandler.IAppletCallback callback) {

                }

                @Nullable
                @Override
                public List<MoreMenuItem> getRegisteredMoreMenuItems(@NotNull String appId) {
                    // Returns the field as it is at call time, which is null until
                    // setRegisteredMoreMenuItems succeeds. The appId is not used to filter.
                    return registeredMoreMenuItems;
                }

                @Override
                public void onRegisteredMoreMenuItemClicked(@NotNull String appId, @NotNull String path, @NotNull String menuItemId,
                                                            @Nullable String appInfo, @Nullable Bitmap defaultIconBitmap, @NotNull IAppletHandler.IAppletCallback callback) {

                    if (onRegisteredMoreMenuItemClicked != null) {
                        // The SDK callback is parked under a new id that travels to JS as
                        // callbackId. JS must later call onSuccess or onFail with that id to
                        // complete the menu action. invokeAndKeepAlive keeps the JS callback
                        // usable for further clicks.
                        String callbackId = addExtensionCallBack(callback);

                        JSONObject options = new JSONObject();
                        options.put("callbackId", callbackId);
                        options.put("appId", appId);
                        options.put("path", path);
                        options.put("menuItemId", menuItemId);
                        options.put("appInfo", appInfo);

                        onRegisteredMoreMenuItemClicked.invokeAndKeepAlive(options);
                    }
                }

                public void getPhoneNumber(@NotNull final IAppletHandler.IAppletCallback callback) {
                    // The SDK callback is parked in callbackMap, but its id is not passed to JS
                    // here; JS receives null.
                    if (onGetPhoneNumber != null) {
                        addExtensionCallBack(callback);
                        onGetPhoneNumber.invokeAndKeepAlive(null);
                    }
                }

                @Override
                public void chooseAvatar(@NotNull final IAppletHandler.IAppletCallback callback) {
                    // If no JS callback is set, the SDK callback is neither stored nor answered.
                    if(onChooseAvatar!=null){
                        addExtensionCallBack(callback);
                        onChooseAvatar.invokeAndKeepAlive(null);
                    }
                }

                // 返回用户信息
                @Nullable
                @Override
                public Map<String, String> getUserInfo() {
                    // Returns the map last set by setUserInfo, or null if none was set.
                    return useInfo;
                }

                @Nullable
                @Override
                public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(@NotNull String groupId) {
                    // The same list is returned for every groupId.
                    return grayAppletVersionConfigs;
                }

                @Override
                public void onNavigationBarCloseButtonClicked(@NotNull String appId) {
                    if (onCloseButtonClicked != null) {
                        // JS receives the bare appId string, not an object.
                        onCloseButtonClicked.invokeAndKeepAlive(appId);
                    }
                }
            });
        } catch (Exception e) {
            // Failures outside option parsing, such as in init or in setting the handler, report
            // code "error" so JS can tell them apart from the parameter error "fail".
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "error");
            jsonObject.put("msg", "初始化异常");
            if (onFail != null) {
                onFail.invoke(jsonObject);
            }
        }
    }

    /**
     * 设置灰度配置
     *
     * @param options
     * @param onSuccess
     * @param onFail
     */
    @UniJSMethod(uiThread = false)
    public void setGrayAppletVersionConfigs(@NotNull JSONArray options, final UniJSCallback onSuccess, final UniJSCallback onFail) {
        try {
            // Replaces the whole list on each call. The JSONArray is serialized and reparsed into
            // SDK model objects. On a parse error the previous list is kept.
            grayAppletVersionConfigs = JSONObject.parseArray(options.toJSONString(), GrayAppletVersionConfig.class);
            if (onSuccess != null) {
                onSuccess.invoke("success");
            }
        } catch (Exception exception) {
            if (onFail != null) {
                onFail.invoke("fail");
            }
        }
    }

    /**
     * 关闭小程序按钮点击回调设置
     *
     * @param onCloseButtonClicked
     */
    @UniJSMethod(uiThread = false)
    public void setNavigationBarCloseButtonClicked(@NotNull UniJSCallback onCloseButtonClicked) {
        // Replaces any earlier callback. The handler reads this field on each close click.
        this.onCloseButtonClicked = onCloseButtonClicked;
    }

    /**
     * userInfo
     *
     * @param options
     */
    @UniJSMethod(uiThread = false)
    public void setUserInfo(@NotNull JSONObject options, final UniJSCallback onSuccess, final UniJSCallback onFail) {
        try {

            // Every value is converted to a String map entry. If parsing throws, useInfo keeps its
            // previous value and onFail gets {code: "fail"}.
            useInfo = JSONObject.parseObject(options.toJSONString(), new TypeReference<Map<String, String>>() {
            }, new Feature[0]);
            if (onSuccess != null) {
                JSONObject param = new JSONObject();
                param.put("code", "success");
                if (onSuccess != null) {
                    onSuccess.invoke(param);
                }
            }
        } catch (Exception exception) {
            if (onFail != null) {
                JSONObject param = new JSONObject();
                param.put("code", "fail");
                if (onFail != null) {
                    onFail.invoke(param);
                }
            }
        }
    }

    /**
     * 用户选择头像的时候回调
     *
     * @param onChooseAvatar
     */
    @UniJSMethod(uiThread = false)
    public void setChooseAvatar(UniJSCallback onChooseAvatar) {
        // Passing null stops avatar requests from reaching JS; the handler then skips storing the
        // SDK callback.
        this.onChooseAvatar = onChooseAvatar;
    }

    /**
     * 获取用户手机号的回调
     *
     * @param onGetPhoneNumber
     */
    @UniJSMethod(uiThread = false)
    public void setGetPhoneNumber(UniJSCallback onGetPhoneNumber) {
        // Read by the handler's getPhoneNumber each time the SDK asks. Null means the request is
        // ignored.
        this.onGetPhoneNumber = onGetPhoneNumber;
    }

    /**
     * 注册点击菜单回调
     *
     * @param moreMenuItems
     * @param onRegisteredMoreMenuItemClicked
     */
    @UniJSMethod(uiThread = false)
    public void setRegisteredMoreMenuItems(JSONArray moreMenuItems, UniJSCallback onRegisteredMoreMenuItemClicked) {
        try {
            // A null or unparsable array leaves the previous menu list in place without telling
            // JS. The click callback below is still replaced.
            this.registeredMoreMenuItems = JSONObject.parseArray(moreMenuItems.toJSONString(), MoreMenuItem.class);
        } catch (Exception exception) {
        }
        // Stored even when null. The handler then ignores clicks and does not park their SDK
        // callbacks.
        this.onRegisteredMoreMenuItemClicked = onRegisteredMoreMenuItemClicked;
    }

    /**
     * 生命周期回调
     *
     * @param onInitComplete
     * @param onFailure
     * @param onCreate
     * @param onStart
     * @param onResume
     * @param onPause
     * @param onStop
     * @param onDestroy
     */
    @UniJSMethod(uiThread = false)
    public void setAppletLifecycleCallback(final UniJSCallback onInitComplete, final UniJSCallback onFailure, final UniJSCallback onCreate, final UniJSCallback onStart, final UniJSCallback onResume, final UniJSCallback onPause, final UniJSCallback onStop, final UniJSCallback onDestroy) {
        // Each lifecycle event is sent to its JS callback as {appId}, and null JS callbacks are
        // skipped. invokeAndKeepAlive lets each callback fire for every applet and every repeat of
        // the event.
        getApi().setAppletLifecycleCallback(new IAppletLifecycleCallback() {
            /**
             * 创建完毕
             * @param appId
             */
            @Override
            public void onCreate(@NotNull String appId) {
                JSONObject options = new JSONObject();
                options.put("appId", appId);
                if (onCreate != null) {
                    onCreate.invokeAndKeepAlive(options);
                }
            }

            @Override
            public void onInitComplete(@NotNull String appId) {
                JSONObject options = new JSONObject();
                options.put("appId", appId);
                if (onInitComplete != null) {
                    onInitComplete.invokeAndKeepAlive(options);
                }
            }

            @Override
            public void onStart(@NotNull String appId) {
                JSONObject options = new JSONObject();
                options.put("appId", appId);
                if (onStart != null) {
                    onStart.invokeAndKeepAlive(options);
                }
            }

            @Override
            public void onResume(@NotNull String appId) {
                JSONObject options = new JSONObject();
                options.put("appId", appId);
                if (onResume != null) {
                    onResume.invokeAndKeepAlive(options);
                }
            }

            @Override
            public void onPause(@NotNull String appId) {
                JSONObject options = new JSONObject();
                options.put("appId", appId);
                if (onPause != null) {
                    onPause.invokeAndKeepAlive(options);
                }
            }

            @Override
            public void onStop(@NotNull String appId) {
                JSONObject options = new JSONObject();
                options.put("appId", appId);
                if (onStop != null) {
                    onStop.invokeAndKeepAlive(options);
                }
            }

            @Override
            public void onDestroy(@NotNull String appId) {
                JSONObject options = new JSONObject();
                options.put("appId", appId);
                if (onDestroy != null) {
                    onDestroy.invokeAndKeepAlive(options);
                }
            }

            @Override
            public void onFailure(@NotNull String appId, @NotNull String msg) {
                JSONObject options = new JSONObject();
                options.put("appId", appId);
                // The failure message is sent under the key "code", not "message".
                options.put("code", msg);
                if (onFailure != null) {
                    onFailure.invokeAndKeepAlive(options);
                }
            }
        });
    }

    /**
     * 当前小程序ID
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public String currentAppletId() {
        // Returned synchronously to JS, since this method runs off the UI thread and returns a
        // value.
        return getApi().getCurrentAppletId();
    }

    /**
     * 当前小程序信息
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONObject currentApplet() {
        // The current applet's info is read from the SDK using the current id.
        String appId = getApi().getCurrentAppletId();
        FinAppInfo appInfo = getApi().getAppletInfo(appId);
        try {
            // The SDK object is serialized and reparsed into a fastjson JSONObject so the bridge
            // can return it. Any failure returns null.
            return JSONObject.parseObject(JSONObject.toJSONString(appInfo));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 打开小程序
     *
     * @param apiServer
     * @param appId
     * @param startParams
     * @param sequence
     */
    @UniJSMethod(uiThread = false)
    public void openApplet(@NotNull String apiServer, @NotNull String appId, @Nullable JSONObject startParams, Integer sequence) {
        FinAppInfo.StartParams parsedStartParams = null;
        try {
            // A null startParams makes toJSONString throw inside the try, so parsedStartParams
            // stays null and the applet is still started, without start params.
            parsedStartParams = JSONObject.parseObject(startParams.toJSONString(), FinAppInfo.StartParams.class);
        } catch (Exception e) {

        }
        // sequence is passed through as given and may be null.
        getApi().startApplet(getContext(), apiServer, appId, sequence, parsedStartParams);
    }

    /**
     * 通过二维码打开小程序
     *
     * @param qrCode
     * @param onSuccess
     * @param onFail
     */
    @UniJSMethod(uiThread = false)
    public void openAppletByQrcode(@NotNull String qrCode, final UniJSCallback onSuccess, final UniJSCallback onFail, final UniJSCallback onProgress) {
        // Results use invoke rather than invokeAndKeepAlive. The success string is sent under
        // "code", and progress is sent as {code: progress value, message}.
        getApi().startAppletByQrcode(getApplication(), qrCode, new FinCallback<String>() {
            @Override
            public void onSuccess(String data) {
                JSONObject options = new JSONObject();
                options.put("code", data);
                if (onSuccess != null) {
                    onSuccess.invoke(options);
                }
            }

            @Override
            public void onError(int code, String message) {
                JSONObject options = new JSONObject();
                options.put("code", code);
                options.put("message", message);
                if (onFail != null) {
                    onFail.invoke(options);
                }
            }

            @Override
            public void onProgress(int progress, String message) {
                JSONObject options = new JSONObject();
                options.put("code", progress);
                options.put("message", message);
                if (onProgress != null) {
                    onProgress.invoke(options);
                }
            }
        });
    }

    /**
     * 小程序搜索
     *
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void seachApplets(@NotNull JSONObject options, final UniJSCallback onSuccess, final UniJSCallback onFail, final UniJSCallback onProgress) {
        // If the request cannot be parsed, onFail is called with code "fail".
        try {
            // The JS object is serialized and reparsed into the SDK request type. This method runs
            // on the UI thread, unlike the other bridge methods here.
            SearchAppletRequest request = JSONObject.parseObject(options.toJSONString(), SearchAppletRequest.class);
            getApi().searchApplet(request, new FinCallback<SearchAppletResponse>() {
                @Override
                public void onSuccess(SearchAppletResponse data) {
                    if (onSuccess != null) {
                        // The SDK response object is passed to JS as is. Success, error and
                        // progress all keep their JS callbacks alive.
                        onSuccess.invokeAndKeepAlive(data);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (onFail != null) {
                        JSONObject options = new JSONObject();
                        options.put("code", code);
                        options.put("message", message);

                        onFail.invokeAndKeepAlive(options);
                    }
                }

                @Override
                public void onProgress(int progress, String message) {
                    if (onProgress != null) {
                        JSONObject options = new JSONObject();
                        options.put("code", progress);
                        options.put("message", message);
                        onProgress.invokeAndKeepAlive(options);
                    }
                }
            });
        } catch (Exception exception) {
            if (onFail != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "fail");
                // Unlike the SDK error path, this payload carries the exception message rather
                // than a numeric code.
                jsonObject.put("message", exception.getMessage());
                onFail.invoke(jsonObject);
            }
        }
    }

    /**
     * 退出已经运行的小程序
     *
     * @param appId
     */
    @UniJSMethod(uiThread = false)
    public void closeApplet(@NotNull String appId) {
        // Forwards to the SDK. closeApplet, finishRunningApplet and their all-applet versions
        // differ only in which SDK call they make.
        getApi().closeApplet(appId);
    }

    /**
     * 退出所有运行的小程序
     */
    @UniJSMethod(uiThread = false)
    public void closeApplets() {
        getApi().closeApplets();
    }

    /**
     * 强制关闭小程序
     *
     * @param appId
     */
    @UniJSMethod(uiThread = false)
    public void finishRunningApplet(@NotNull String appId) {
        getApi().finishRunningApplet(appId);
    }

    /**
     * 强制关闭所有小程序
     */
    @UniJSMethod(uiThread = false)
    public void finishAllRunningApplets() {
        getApi().finishAllRunningApplets();

    }

    /**
     * 清除小程序
     */
    @UniJSMethod(uiThread = false)
    public void clearApplets() {
        // Forwards straight to the SDK with no arguments and no result reported to JS.
        getApi().clearApplets();
    }

    /**
     * 小程序发送消息
     *
     * @param appId
     * @param message
     */
    @UniJSMethod(uiThread = false)
    public void sendCustomEvent(@NotNull String appId, @NotNull JSONObject message) {
        // The message is sent to the SDK as a JSON string, and null is passed through as null.
        getApi().sendCustomEvent(appId, message == null ? null : message.toJSONString());
    }

    /**
     * 发送消息
     *
     * @param message
     */
    @UniJSMethod(uiThread = false)
    public void sendCustomEventToAll(@NotNull JSONObject message) {
        // The message goes to each applet in the SDK's used-applets list, serialized once per
        // applet. An empty list sends nothing.
        List<FinApplet> finApplets = getApi().getUsedApplets();
        for (FinApplet fa : finApplets) {
            sendCustomEvent(fa.getId(), message);
        }
    }

    /**
     * 调用 JS
     *
     * @param appId
     * @param eventName
     * @param pageId
     * @param value
     */
    @UniJSMethod(uiThread = false)
    public void callJS(@NotNull String appId, @NotNull String eventName, @NotNull Integer pageId, @NotNull JSONObject value, final UniJSCallback onSuccess, final UniJSCallback onFail, final UniJSCallback onProgress) {
        // value is serialized to a JSON string. Note that pageId follows value in the SDK call,
        // not eventName as in this method's parameters. The callback payloads follow the same
        // code/message shape as openAppletByQrcode.
        getApi().callJS(appId, eventName, value == null ? null : value.toJSONString(), pageId, new FinCallback<String>() {
            @Override
            public void onSuccess(String data) {
                JSONObject options = new JSONObject();
                options.put("code", data);
                if (onSuccess != null) {
                    onSuccess.invoke(options);
                }
            }

            @Override
            public void onError(int code, String message) {
                JSONObject options = new JSONObject();
                options.put("code", code);
                options.put("message", message);
                if (onFail != null) {
                    onFail.invoke(options);
                }
            }

            @Override
            public void onProgress(int progress, String message) {
                JSONObject options = new JSONObject();
                options.put("code", progress);
                options.put("message", message);
                if (onProgress != null) {
                    onProgress.invoke(options);
                }
            }
        });
    }

    /**
     * 注册扩展 API
     *
     * @param api
     * @param handler
     */
    @UniJSMethod(uiThread = false)
    public void registerExtensionApi(@NotNull String api, @NotNull final UniJSCallback handler) {
        // Wraps the JS handler in a MopSdkExtensionApi built from the application, api name and
        // handler, then registers it with the native extension manager.
        getExtensionApi().registerApi(new MopSdkExtensionApi(getApplication(), api, handler));
    }

    /**
     * 注册 Web 扩展 API
     *
     * @param api
     * @param handler
     */
    @UniJSMethod(uiThread = false)
    public void registerWebExtentionApi(@NotNull String api, @NotNull final UniJSCallback handler) {
        // Uses the same wrapper type as registerExtensionApi but registers it with the web
        // extension manager instead.
        getWebExtensionApi().registerApi(new MopSdkExtensionApi(getApplication(), api, handler));
    }

    /**
     * 回调
     *
     * @param callbackId
     * @param data
     */
    @UniJSMethod(uiThread = false)
    public void onSuccess(@NotNull String callbackId, @NotNull JSONObject data) {
        // A callbackId completes its SDK callback once. Afterwards the entry is removed, so
        // later calls with the same id do nothing. Unknown ids are ignored.
        Object o = callbackMap.get(callbackId);
        if (o != null) {
            // With null data the SDK callback is not called, but the id is still used up by the
            // remove below.
            if (data != null) {
                try {
                    // Both callback kinds receive the data converted from fastjson to org.json by
                    // serializing and reparsing. Any exception in conversion or in the callback is
                    // swallowed, and the entry is still removed.
                    if (o instanceof ICallback) {
                        ICallback cb = (ICallback) o;
                        cb.onSuccess(new org.json.JSONObject(data.toJSONString()));

                    } else if (o instanceof IAppletHandler.IAppletCallback) {
                        IAppletHandler.IAppletCallback cb = (IAppletHandler.IAppletCallback) o;
                        cb.onSuccess(new org.json.JSONObject(data.toJSONString()));
                    }
                } catch (Exception e) {
                }
            }
            callbackMap.remove(callbackId);
        }
    }

    /**
     * 回调
     *
     * @param callbackId
     * @param data
     */
    @UniJSMethod(uiThread = false)
    public void onFail(@NotNull String callbackId, JSONObject data) {
        // The same lookup and one-time removal as onSuccess apply, but a null data still notifies
        // the SDK, through the no-argument failure methods.
        Object o = callbackMap.get(callbackId);
        if (o != null) {
            if (data != null) {
                try {
                    if (o instanceof ICallback) {
                        ICallback cb = (ICallback) o;
                        cb.onFail(new org.json.JSONObject(data.toJSONString()));

                    } else if (o instanceof IAppletHandler.IAppletCallback) {
                        IAppletHandler.IAppletCallback cb = (IAppletHandler.IAppletCallback) o;
                        // IAppletCallback receives no payload on failure, so the data is dropped
                        // for it.
                        cb.onFailure();
                    }
                } catch (Exception e) {
                }
            } else {
                if (o instanceof ICallback) {
                    ICallback cb = (ICallback) o;
                    cb.onFail();

                } else if (o instanceof IAppletHandler.IAppletCallback) {
                    IAppletHandler.IAppletCallback cb = (IAppletHandler.IAppletCallback) o;
                    cb.onFailure();
                }
            }
            // The entry is removed whether or not the callback threw, so each id completes at most
            // once.
            callbackMap.remove(callbackId);
        }
    }

    private Context getContext() {
        // The context comes from the uni-app instance that owns this module.
        return mUniSDKInstance.getContext();
    }

    private Application getApplication() {
        // The instance context must be an Activity; any other Context type makes this cast throw
        // ClassCastException.
        return ((Activity) getContext()).getApplication();
    }


    private IAppletApiManager getApi() {
        // Each call reads the manager from FinAppClient afresh instead of caching it.
        return FinAppClient.INSTANCE.getAppletApiManager();
    }


    private IExtensionApiManager getExtensionApi() {
        // The native extension manager receives APIs added through registerExtensionApi.
        return FinAppClient.INSTANCE.getExtensionApiManager();
    }


    private IExtensionWebApiManager getWebExtensionApi() {
        // The web extension manager receives APIs added through registerWebExtentionApi.
        return FinAppClient.INSTANCE.getExtensionWebApiManager();
    }


    /**
     * Static, so a callback registered through one module instance can be completed through
     * another. Used entries are removed.
     */
    private static Map<String, Object> callbackMap = new HashMap<>();

    /**
     * Stores any SDK callback under a random UUID and returns that id. Callers send the id to JS,
     * which completes the callback through onSuccess or onFail.
     */
    public static String addExtensionCallBack(Object callback) {
        String uuid = UUID.randomUUID().toString();
        callbackMap.put(uuid, callback);
        return uuid;
    }
}
