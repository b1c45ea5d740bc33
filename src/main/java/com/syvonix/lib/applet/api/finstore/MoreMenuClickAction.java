/*
 * Runs against the AIDL server to report a registered menu item click. invoke packs the app's
 * title, avatar, id, type, user id and crypt info together with the original request params into
 * one JSON string. It then calls onRegisteredMoreMenuItemClicked with the path, menuId, that JSON,
 * the optional bitmap and a MoreMenuCallback. The request's callback is answered here, separately
 * from MoreMenuCallback.
 */
package com.syvonix.lib.applet.api.finstore;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.FinAppAidlServer;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

class MoreMenuClickAction implements Function1<FinAppAidlServer, Object> {
    final FinAppInfo info;
    final JSONObject object;
    final ICallback callback;
    final Bitmap bitmap;
    final FinAppHomeActivity activity;

    MoreMenuClickAction(MenuButtonListApi menuButtonListApi, FinAppInfo finAppInfo, JSONObject param, ICallback callback, Bitmap bitmap,FinAppHomeActivity activity) {
        this.info = finAppInfo;
        this.object = param;
        this.callback = callback;
        this.bitmap = bitmap;
        this.activity = activity;
    }

    @Override
    public Object invoke(FinAppAidlServer finAppAidlServer) {
            try {
                String appId = info.getAppId();
                // A missing menuId or path reads as an empty string rather than failing.
                String menuId = object.optString("menuId");
                String path = object.optString("path");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("appTitle", info.getAppTitle());
                    jsonObject.put("appAvatar", info.getAppAvatar());
                    jsonObject.put("appId", appId);
                    jsonObject.put("appType", info.getAppType());
                    jsonObject.put("userId", info.getUserId());
                    jsonObject.put("cryptInfo", info.getCryptInfo());
                    jsonObject.put("params", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                    return null;
                }
                // onSuccess follows as soon as this remote call returns without throwing; it does
                // not wait for the host's answer to MoreMenuCallback.
                finAppAidlServer.onRegisteredMoreMenuItemClicked(appId, path, menuId, jsonObject.toString(), bitmap, new MoreMenuCallback(this));
                callback.onSuccess(null);
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.onFail();
            }
        return null;
    }
}
