/*
 * Handles the menuButtonList call from a mini app's more-menu: it gathers a picture for the
 * clicked item and forwards the click, with app details, either to a one-shot callback registered
 * under an id or to the host over AIDL. handleMenuButtonList picks the image source; a network
 * imageUrl passes a null bitmap straight on, while any other value goes through loadMenuImage,
 * whose result MenuBitmapCallback delivers on the UI thread. notifyMenuItemClicked then hands
 * MenuItemInvoker to the AIDL server call, which builds the JSON payload, delivers the click and
 * brings the activity's task back to the front. The context must be a FinAppHomeActivity, since it
 * is cast to one to reach the app info and current page.
 */
package com.syvonix.lib.applet.api.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.FinAppAidlServer;
import com.syvonix.lib.applet.ipc.CallbackDelegate;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuCallbacksKt;
import com.syvonix.lib.applet.pagecore.AppletPageView;
import com.syvonix.lib.applet.ui.ToastUtils;

import com.syvonix.lib.applet.utils.FileUtil2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api for more menu button list
 *
 * @see ApiListener
 * @see BaseApi
 */
public class MenuButtonListApi extends BaseApi {

    /**
     * Kept alongside the base class context because it is cast to FinAppHomeActivity on each call.
     */
    private final Context context;
    private final ApiListener api;

    public MenuButtonListApi(Context context, @NonNull ApiListener api) {
        super(context);
        this.context = context;
        this.api = api;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public String[] apis() {
        return new String[]{"menuButtonList"};
    }

    @Override
    public void invoke(String event, JSONObject data, ICallback callback) {
        // Events other than menuButtonList are ignored without calling the callback.
        if ("menuButtonList".equals(event)) {
            handleMenuButtonList(event, data, callback);
        }
    }

    private void handleMenuButtonList(String event, JSONObject data, ICallback callback) {
        FinAppTrace.d("MoreMenuModule", String.format("invoke event:%s", event));
        // A null or empty request fails at once.
        if (data == null || data.length() == 0) {
            callback.onFail();
            return;
        }
        String miniProgramTypeMenuDataCallbackId = data.optString("miniProgramTypeMenuDataCallbackId");
        Function5<String, String, String, String, Bitmap, Unit> actionCallback = null;
        // A given callback id is stripped from the request so it does not reach the params
        // payload, and its callback is taken out of the shared map so it can fire only once; an
        // unknown id leaves actionCallback null, which selects the AIDL route later.
        if (!miniProgramTypeMenuDataCallbackId.isEmpty()) {
            data.remove("miniProgramTypeMenuDataCallbackId");
            actionCallback = (Function5<String, String, String, String, Bitmap, Unit>) MoreMenuCallbacksKt.getMiniProgramTypeMenuDataCallbacks().get(miniProgramTypeMenuDataCallbackId);
            MoreMenuCallbacksKt.getMiniProgramTypeMenuDataCallbacks().remove(miniProgramTypeMenuDataCallbackId);
        }
        FinAppHomeActivity homeActivity = (FinAppHomeActivity) context;
        FinAppInfo finAppInfo = homeActivity.getMFinAppInfo();
        String imageUrl = data.optString("imageUrl");
        // Network image URLs are not fetched here; the click is forwarded straight away with no
        // bitmap.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            notifyMenuItemClicked(homeActivity, finAppInfo, data, null, callback, actionCallback);
        } else {
            loadMenuImage(homeActivity, imageUrl, new MenuBitmapCallback(this, homeActivity, finAppInfo, data, callback, actionCallback));
        }
    }

    /**
     * Returns a screenshot of the current page, or null when no page is showing; it serves as the
     * fallback picture.
     */
    private Bitmap getPageBitmap(AppletPageView current) {
        if (null == current) {
            return null;
        }
        return current.captureScreenshot(false);
    }

    /**
     * Package-private so the nested bitmap callback can call it; passes a MenuItemInvoker, a
     * function of FinAppAidlServer, to invokeAidlServerApi under the name
     * onRegisteredMoreMenuItemClicked.
     */
    final void notifyMenuItemClicked(FinAppHomeActivity activity, FinAppInfo finAppInfo, JSONObject data, Bitmap bitmap, ICallback callback, Function5<String, String, String, String, Bitmap, Unit> actionCallback) {
        this.api.invokeAidlServerApi("onRegisteredMoreMenuItemClicked", new MenuItemInvoker(this, finAppInfo, data, callback, actionCallback, bitmap, activity));
    }

    @SuppressLint("CheckResult")
    private void loadMenuImage(FinAppHomeActivity activity, String imageUrl, final FinCallback<Bitmap> callback) {
        AppletPageView pageView = activity.getCurrentPage();
        // Captured before any branch, even when the real image later loads, so it is ready for
        // both the synchronous paths and the loader's failure callback.
        final Bitmap pageBitmap = getPageBitmap(pageView);
        if (TextUtils.isEmpty(imageUrl)) {
            if (pageBitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(pageBitmap);
            }
            return;
        }
        if (URLUtil.isNetworkUrl(imageUrl)) {
            // The result arrives asynchronously; MenuBitmapCallback reposts it to the UI thread
            // either way.
            ImageLoader.Companion.get(activity).load(imageUrl, new BitmapCallback() {
                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    callback.onSuccess(bitmap);
                }

                @Override
                public void onLoadFailure() {
                    if (pageBitmap == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(pageBitmap);
                    }
                }
            });
        } else {
            if (imageUrl.startsWith("finfile://")) {
                String filePath = api.getAppConfig().getFinFileAbsolutePath(activity, imageUrl);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap == null) {
                    bitmap = pageBitmap;
                }
                if (bitmap == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(bitmap);
                }
            } else {
                // A leading slash is dropped so the url joins the source path, e.g. "/img/a.png"
                // becomes sourcePath + "img/a.png".
                if (imageUrl.startsWith("/")) {
                    imageUrl = imageUrl.substring(1);
                }
                String sourcePath = api.getAppConfig().getMiniAppSourcePath(activity);
                String filePath = sourcePath + imageUrl;
                // The file is decoded only if FileUtil2.isInsideFolder accepts it against the
                // source folder; otherwise it is treated as a missing image and the screenshot is
                // used.
                Bitmap bitmap = FileUtil2.isInsideFolder(sourcePath, filePath) ? BitmapFactory.decodeFile(filePath) : null;
                if (bitmap == null) {
                    bitmap = pageBitmap;
                }
                if (bitmap == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(bitmap);
                }
            }
        }
    }

    /**
     * Carries the request state from handleMenuButtonList to the UI thread: success forwards the
     * click with the bitmap, error shows a toast and fails the request.
     */
    private class MenuBitmapCallback implements FinCallback<Bitmap> {

        final MenuButtonListApi outer;
        final FinAppHomeActivity activity;
        final FinAppInfo info;
        final JSONObject object;
        final ICallback callback;
        /**
         * The one-shot action callback; null when the request named none.
         */
        final Function5 function;

        MenuBitmapCallback(MenuButtonListApi outer, FinAppHomeActivity activity, FinAppInfo info, JSONObject object, ICallback callback, Function5 function) {
            this.outer = outer;
            this.activity = activity;
            this.info = info;
            this.object = object;
            this.callback = callback;
            this.function = function;
        }

        @Override
        public void onSuccess(Bitmap bitmap) {
            activity.runOnUiThread(new BitmapSuccessRunnable(this, bitmap));
        }

        @Override
        public void onError(int errorCode, String error) {
            activity.runOnUiThread(new BitmapFailRunnable(this));
        }

        /**
         * Progress is ignored; only the final result matters.
         */
        @Override
        public void onProgress(int progress, String message) {

        }

        class BitmapSuccessRunnable implements Runnable {
            private final MenuBitmapCallback menuCallback;
            private final Bitmap bitmap;

            BitmapSuccessRunnable(MenuBitmapCallback menuCallback, Bitmap bitmap) {
                this.menuCallback = menuCallback;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                outer.notifyMenuItemClicked(menuCallback.activity, menuCallback.info, menuCallback.object, bitmap, menuCallback.callback, menuCallback.function);
            }
        }

        class BitmapFailRunnable implements Runnable {
            final MenuBitmapCallback menuCallback;

            BitmapFailRunnable(MenuBitmapCallback menuCallback) {
                this.menuCallback = menuCallback;
            }

            @Override
            public void run() {
                ToastUtils.show(menuCallback.activity, "获取图片信息失败");
                menuCallback.callback.onFail();
            }
        }
    }

    /**
     * Builds a JSON payload of the app's identity plus the original request under params, then
     * delivers the click either to the registered action callback or to the AIDL server, reporting
     * success to the mini app in both cases.
     */
    private class MenuItemInvoker implements Function1<FinAppAidlServer, Object> {
        final MenuButtonListApi outer;

        final FinAppInfo info;
        final JSONObject object;
        final ICallback callback;
        final Function5 function;
        final Bitmap bitmap;
        final FinAppHomeActivity activity;

        MenuItemInvoker(MenuButtonListApi outer, FinAppInfo info, JSONObject object, ICallback callback, Function5 function, Bitmap bitmap, FinAppHomeActivity activity) {
            this.outer = outer;
            this.info = info;
            this.object = object;
            this.callback = callback;
            this.function = function;
            this.bitmap = bitmap;
            this.activity = activity;
        }

        @Override
        public Object invoke(FinAppAidlServer aidlServerApi) {
            try {
                String appId = info.getAppId();
                String menuId = object.optString("menuId");
                String pathData = object.optString("path");
                // The payload is sent as a string; wechatLoginInfo is always present, as an empty
                // object when the app has none.
                final JSONObject data = new JSONObject();
                try {
                    data.put("appTitle", info.getAppTitle());
                    data.put("appAvatar", info.getAppAvatar());
                    data.put("appId", appId);
                    data.put("appType", info.getAppType());
                    data.put("userId", info.getUserId());
                    data.put("cryptInfo", info.getCryptInfo());
                    data.put("params", object);
                    JSONObject wechatLoginInfoJson = new JSONObject();
                    if (info.getWechatLoginInfo() != null) {
                        wechatLoginInfoJson.put("phoneUrl", info.getWechatLoginInfo().getPhoneUrl());
                        wechatLoginInfoJson.put("profileUrl", info.getWechatLoginInfo().getProfileUrl());
                        wechatLoginInfoJson.put("wechatOriginId", info.getWechatLoginInfo().getWechatOriginId());
                    }

                    data.put("wechatLoginInfo", wechatLoginInfoJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                    return null;
                }
                // With a registered callback, success is reported first, the callback receives
                // appId, path, menuId, payload and bitmap, and the task is moved to the front
                // straight away.
                if (function != null) {
                    callback.onSuccess(null);
                    function.invoke(appId, pathData, menuId, data.toString(), bitmap);
                    activity.moveTaskToFront();
                } else {
                    // Without one, the server is told of the click and moves the task to the front
                    // through MoveToFrontCallback; success is reported only after this call
                    // returns, and a RemoteException turns into a failure instead.
                    aidlServerApi.onMoreMenuItemClicked(appId, pathData, menuId, data.toString(), bitmap, new MoveToFrontCallback(this));
                    callback.onSuccess(null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.onFail();
            }
            return null;
        }

        /**
         * AIDL callback from the host: success, failure and cancel all bring the mini app's task
         * back to the front.
         */
        class MoveToFrontCallback extends CallbackDelegate.Stub {

            final MenuItemInvoker menuItemInvoker;

            MoveToFrontCallback(MenuItemInvoker menuItemInvoker) {
                this.menuItemInvoker = menuItemInvoker;
            }

            private void moveActivityToFront() {
                menuItemInvoker.activity.moveTaskToFront();
            }

            @Override
            public void onSuccess(String data) {
                moveActivityToFront();
            }

            @Override
            public void onFailure(int code, String message) {
                moveActivityToFront();
            }

            @Override
            public void onCancel() {
                moveActivityToFront();
            }
        }
    }
}
