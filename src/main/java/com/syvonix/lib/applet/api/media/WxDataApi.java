/*
 * Serves operateWXData requests for the user's profile: invoke checks the requested api name, asks
 * the scope manager for the userInfo permission, and ScopeRequestCallback turns the answer into
 * either an auth-denied reply or an AIDL call for the user info. UserInfoInvoker maps the host's
 * key-value pairs into the nested JSON shape the mini app reads, with empty signing fields.
 */
package com.syvonix.lib.applet.api.media;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.FinAppAidlServer;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api for wx data operation
 *
 * @see ApiListener
 * @see BaseApi
 */
public class WxDataApi extends BaseApi {

    private static final String TAG = "WxDataApi";

    /**
     * Package-private so the nested scope callback can reach it through outer.api.
     */
    ApiListener api;

    public WxDataApi(Context context, @NonNull ApiListener api) {
        super(context);
        this.api = api;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public String[] apis() {
        return new String[]{"operateWXData"};
    }

    @Override
    public void invoke(String event, JSONObject data, ICallback callback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s", event));
        try {
            // The request needs a "data" object with an "api_name"; if either is missing, a
            // JSONException fails the call. Only webapi_getuserinfo is handled; any other api_name
            // fails.
            JSONObject dataObj = data.getJSONObject("data");
            if ("webapi_getuserinfo".equals(dataObj.getString("api_name"))) {
                // The scope is checked for the app currently held in AppletHolder.AppRuntime, not
                // one named by the request.
                AppletScopeManager scopeManager = new AppletScopeManager(getContext(), AppletHolder.AppRuntime.getAppId());
                AppletScopeBean bean = AppletScopeBean.getBean(getContext(), "scope.userInfo");
                scopeManager.requestScope(bean, new ScopeRequestCallback(this, callback, event));
            } else {
                callback.onFail();
            }
        } catch (JSONException e) {
            FinAppTrace.e(TAG, e);
            callback.onFail();
        }
    }

    /**
     * Receives the scope decision; permission leads to the getUserInfo AIDL call, refusal is
     * answered through authDeny with the original event name.
     */
    private class ScopeRequestCallback implements AppletScopeRequestCallback {

        final WxDataApi outer;
        final ICallback callback;
        final String event;

        ScopeRequestCallback(WxDataApi outer, ICallback callback, String event) {
            this.outer = outer;
            this.callback = callback;
            this.event = event;
        }

        @Override
        public void allow(boolean allow) {
            if (allow) {
                outer.api.invokeAidlServerApi("getUserInfo", new UserInfoInvoker(this));
            } else {
                CallbackHandlerKt.authDeny(callback, event);
            }
        }

        /**
         * Converts the host's user info map into the response once invokeAidlServerApi supplies
         * the server.
         */
        class UserInfoInvoker implements Function1<FinAppAidlServer, Object> {
            final ScopeRequestCallback scopeRequestCallback;

            UserInfoInvoker(ScopeRequestCallback scopeRequestCallback) {
                this.scopeRequestCallback = scopeRequestCallback;
            }

            @Override
            public Object invoke(FinAppAidlServer aidlServerApi) {
                try {
                    Map<String, String> paramsMap = aidlServerApi.getUserInfo();
                    // A null map from the host is treated as empty, so the reply still carries the
                    // default fields.
                    if (paramsMap == null) {
                        paramsMap = new HashMap<>();
                    }
                    JSONObject result = new JSONObject();
                    JSONObject userInfoObject = new JSONObject();
                    // A key absent from the map yields null, and org.json removes a key put with a
                    // null value, so nickName or avatarUrl can be missing from the reply.
                    userInfoObject.put("nickName", paramsMap.get("nickName"));
                    userInfoObject.put("avatarUrl", paramsMap.get("avatarUrl"));
                    userInfoObject.put("gender", "0");
                    userInfoObject.put("city", "");
                    userInfoObject.put("province", "");
                    userInfoObject.put("country", "");
                    userInfoObject.put("language", "zh-CN");
                    // Every host entry is copied over the defaults, so host values win: a map with
                    // gender "1" replaces the default "0", and extra keys pass through as they
                    // are.
                    for (String key : paramsMap.keySet()) {
                        userInfoObject.put(key, paramsMap.get(key));
                    }

                    // The reply nests userInfo under data, with signature, encryptedData, rawData
                    // and iv as empty strings.
                    JSONObject resultInfoObject = new JSONObject();
                    resultInfoObject.put("userInfo", userInfoObject);
                    resultInfoObject.put("signature", "");
                    resultInfoObject.put("encryptedData", "");
                    resultInfoObject.put("rawData", "");
                    resultInfoObject.put("iv", "");
                    result.put("data", resultInfoObject);

                    scopeRequestCallback.callback.onSuccess(result);
                } catch (RemoteException | JSONException e) {
                    e.printStackTrace();
                    scopeRequestCallback.callback.onFail();
                }
                return null;
            }
        }
    }
}
