/*
 * Handles the getNetworkType applet call by reading the connection type from NetworkManager and
 * returning it lowercased under the networkType key, or "none" when NetworkManager reports
 * nothing.
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.common.NetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTypeApi extends BaseApi {
    public NetworkTypeApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{
                "getNetworkType",
        };
    }

    @Override
    public void invoke(final String api, JSONObject param, final ICallback callback) {
        // Any other api name is ignored, and no callback is made.
        if ("getNetworkType".equals(api)) {
            String originalType = NetworkManager.getNetworkType(getContext());
            // A null type maps to "none"; otherwise only the case changes, so "WIFI" becomes
            // "wifi".
            String networkType = originalType == null ? "none" : originalType.toLowerCase();
            try {
                JSONObject res = new JSONObject();
                res.put("networkType", networkType);
                callback.onSuccess(res);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail();
            }
        }
    }
}
