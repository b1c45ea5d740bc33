/*
 * Serves the operateWXData call. invoke reads data.api_name from the request. For
 * webapi_getuserinfo, it asks the AIDL server for the host's user info map and copies nickName and
 * avatarUrl into a userInfo object, with fixed defaults for the other fields. The answer is sent
 * from inside the function run by api.invokeAidlServerApi, shaped as {data: {userInfo, signature,
 * encryptedData, rawData, iv}}.
 */
package com.syvonix.lib.applet.api.finstore;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.FinAppAidlServer;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers "webapi_getuserinfo" requests with the host's user info; the signature and
 * encryption fields are left empty.
 */
public class WxDataApi extends BaseApi {
    private static final String TAG = "WxDataApi";

    private ApiListener api;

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
    public void invoke(String event, JSONObject param, ICallback callback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s", event));
        try {
            // A missing "data" object or "api_name" throws and fails. Any other api_name also
            // fails.
            String apiName = param.getJSONObject("data").getString("api_name");
            if ("webapi_getuserinfo".equals(apiName)) {
                // On this path the callback is answered only inside the function passed to
                // invokeAidlServerApi.
                this.api.invokeAidlServerApi("getUserInfo", new Function1<FinAppAidlServer, Object>() {
                    @Override
                    public Object invoke(FinAppAidlServer finAppAidlServer) {
                        try {
                            Map userInfo = finAppAidlServer.getUserInfo();
                            // A null map is replaced by an empty one so the lookups below return
                            // null instead of throwing. JSONObject.put with a null value removes
                            // the key, so absent fields are left out of userInfo.
                            if (userInfo == null) {
                                userInfo = new HashMap();
                            }
                            JSONObject result = new JSONObject();
                            JSONObject data = new JSONObject();

                            JSONObject userInfoJson = new JSONObject();
                            userInfoJson.put("nickName", userInfo.get("nickName"));
                            userInfoJson.put("avatarUrl", userInfo.get("avatarUrl"));
                            // These values are constants, not taken from the host's map.
                            userInfoJson.put("gender", "0");
                            userInfoJson.put("city", "");
                            userInfoJson.put("province", "");
                            userInfoJson.put("country", "");
                            userInfoJson.put("language", "zh-CN");

                            data.put("userInfo", userInfoJson);
                            data.put("signature", "");
                            data.put("encryptedData", "");
                            data.put("rawData", "");
                            data.put("iv", "");

                            result.put("data", data);
                            callback.onSuccess(result);
                        } catch (RemoteException | JSONException e) {
                            e.printStackTrace();
                            callback.onFail();
                        }
                        return null;
                    }
                });
            } else {
                callback.onFail();
            }
        } catch (JSONException e) {
            FinAppTrace.e(TAG, e);
            callback.onFail();
        }
    }
}
