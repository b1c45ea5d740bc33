/*
 * Receives the icon bitmap loaded for a menuButtonList call and carries the original request along
 * with it. A loaded bitmap goes straight to MenuButtonListApi.sendMenuEvent with the stored
 * activity, app info, params and callback. A load error posts an ImageLoadFailRunnable to the UI
 * thread, which reads this object's activity and callback. Progress reports are ignored.
 */
package com.syvonix.lib.applet.api.finstore;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import org.json.JSONObject;

class BitmapLoadCallback implements FinCallback<Bitmap> {
    final ICallback callback;
    final JSONObject object;
    final FinAppHomeActivity activity;
    final FinAppInfo info;
    final MenuButtonListApi menuButtonListApi;

    BitmapLoadCallback(MenuButtonListApi menuButtonListApi, FinAppHomeActivity activity, FinAppInfo finAppInfo, JSONObject param, ICallback callback) {
        this.menuButtonListApi = menuButtonListApi;
        this.activity = activity;
        this.info = finAppInfo;
        this.object = param;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        menuButtonListApi.sendMenuEvent(activity, info, object, bitmap, callback);

    }

    @Override
    public void onError(int errorCode, String message) {
        activity.runOnUiThread(new ImageLoadFailRunnable(this));
    }

    @Override
    public void onProgress(int progressCode, String message) {
    }
}
