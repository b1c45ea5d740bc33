/*
 * Opens the system dialer prefilled with the phoneNumber parameter. An empty or missing number
 * fails the callback.
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public class PhoneCallApi extends BaseApi {
    public PhoneCallApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"makePhoneCall"};
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        String phoneNumber = param.optString("phoneNumber");
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent phoneIntent = new Intent();
            // ACTION_DIAL only opens the dialer for the user to confirm and needs no call
            // permission, unlike ACTION_CALL.
            phoneIntent.setAction(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            getContext().startActivity(phoneIntent);
            callback.onSuccess(null);
        } else {
            callback.onFail();
        }
    }
}
