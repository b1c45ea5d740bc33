/*
 * Forwards applet API calls to a uni-app JavaScript handler: invoke registers the SDK callback
 * with MopSdkModule, then sends the resulting uuid, appId, event and params to JavaScript. apis
 * reports the single name this instance answers to.
 */
package com.syvonix.uniplugins_mopsdk;

import android.content.Context;

import com.syvonix.lib.applet.api.AppletApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class MopSdkExtensionApi extends AppletApi {

    private final String apiName;
    private final UniJSCallback handler;

    public MopSdkExtensionApi(Context context, String apiName, UniJSCallback handler) {
        super(context);
        this.apiName = apiName;
        this.handler = handler;
    }

    @Override
    public void invoke(@NotNull String appId, @NotNull String event, @NotNull JSONObject param, @NotNull ICallback callback) {
        // Without a handler the call is dropped and callback never gets a reply.
        if (handler != null) {
            com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
            // The stored callback is only identified to JavaScript by this returned string, sent
            // as uuid.
            String uuid = MopSdkModule.addExtensionCallBack(callback);
            object.put("uuid", uuid);
            object.put("appId", appId);
            object.put("event", event);
            object.put("params", param);
            // Keep-alive lets this one handler receive every later invocation, not just the first.
            handler.invokeAndKeepAlive(object);
        }
    }

    @Override
    public String[] apis() {
        return new String[]{this.apiName};
    }
}
