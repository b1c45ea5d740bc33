/*
 * Handles makePhoneCall by opening the system dialer with the given number filled in. The number
 * is only shown in the dialer and is not called.
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public class MakePhoneCallApi extends BaseApi {
    public MakePhoneCallApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{
                "makePhoneCall",
        };
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        // optString returns an empty string when the key is missing, so a missing number fails the
        // call just as an empty one does.
        String phoneNumber = param.optString("phoneNumber");
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // For a phoneNumber of 10086, the data becomes tel:10086.
            intent.setData(Uri.parse("tel:" + phoneNumber));
            getContext().startActivity(intent);
            // Success carries no payload.
            callback.onSuccess(null);
        } else {
            callback.onFail();
        }
    }
}
