package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * An extension API that is told which applet calls it. Called in the applet's own process, the
 * applet is the one running there.
 */
public abstract class AppletApi extends BaseApi {

    public AppletApi(Context context) {
        super(context);
    }

    public abstract void invoke(String appId, String event, JSONObject param, ICallback callback);

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        invoke(FinAppProcessClient.INSTANCE.getAppletProcessApiManager().getCurrentAppletId(), event, param, callback);
    }
}
