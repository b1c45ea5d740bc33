/*
 * Handles the menuButtonList call by forwarding a registered menu item click, with an optional
 * icon bitmap, to the host over the AIDL server connection. invokeMenuButtonList sends network
 * image URLs through without a bitmap. Any other imageUrl goes through loadBitmap, whose result
 * reaches sendMenuEvent by way of BitmapLoadCallback. sendMenuEvent wraps the request in a
 * MoreMenuClickAction that api.invokeAidlServerApi runs. The context passed in must be a
 * FinAppHomeActivity, since it is cast to one.
 */
package com.syvonix.lib.applet.api.finstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.ApiListener;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.pagecore.AppletPageView;

import org.json.JSONObject;

import com.syvonix.lib.applet.utils.FileUtil2;

public class MenuButtonListApi extends BaseApi {
    private static final String TAG = "MenuButtonListApi";

    private Context context;
    private ApiListener api;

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
    public void invoke(String event, JSONObject param, ICallback callback) {
        // Only menuButtonList is handled; any other event returns without touching the callback.
        if ("menuButtonList".equals(event)) {
            invokeMenuButtonList(event, param, callback);
        }
    }


    private void invokeMenuButtonList(String event, JSONObject param, ICallback callback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s", event));
        // A null or empty param object fails at once, before the context cast below.
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }
        FinAppInfo finAppInfo = ((FinAppHomeActivity) context).getMFinAppInfo();
        FinAppHomeActivity activity = (FinAppHomeActivity) context;
        String imageUrl = param.optString("imageUrl");
        // Network URLs skip loading here and send a null bitmap; local and empty paths are
        // resolved into a bitmap first.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            sendMenuEvent(activity, finAppInfo, param, null, callback);
        } else {
            loadBitmap(activity, imageUrl, new BitmapLoadCallback(this, activity, finAppInfo, param, callback));
        }
    }

    final void sendMenuEvent(FinAppHomeActivity activity, FinAppInfo finAppInfo, JSONObject param, Bitmap bitmap, ICallback callback) {
        api.invokeAidlServerApi("onRegisteredMoreMenuItemClicked", new MoreMenuClickAction(this, finAppInfo, param, callback, bitmap, activity));
    }

    /**
     * Loads the menu icon from a network URL, a finfile:// path or the mini app's sources,
     * falling back to a screenshot of the current page.
     */
    @SuppressLint("CheckResult")
    private void loadBitmap(FinAppHomeActivity activity, String path, FinCallback<Bitmap> callback) {
        // The current page is captured up front because every branch falls back to this screenshot
        // when its own image is missing or fails to load. With no page it stays null, and the
        // fallback becomes onError(-1, "").
        Bitmap pageBitmap = getPageBitmap(activity.getCurrentPage());
        if (TextUtils.isEmpty(path)) {
            if (pageBitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(pageBitmap);
            }
        } else if (URLUtil.isNetworkUrl(path)) {
            ImageLoader.Companion.get(activity).load(path, new BitmapCallback() {
                @Override
                public void onLoadFailure() {
                    if (pageBitmap == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(pageBitmap);
                    }
                }

                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    callback.onSuccess(bitmap);
                }
            });
        } else {
            Bitmap bitmap;
            if (path.startsWith("finfile://")) {
                bitmap = BitmapFactory.decodeFile(api.getAppConfig().getFinFileAbsolutePath(activity, path));
                if (bitmap == null) bitmap = pageBitmap;
                if (bitmap == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(bitmap);
                }
            } else {
                // The path is appended directly to the source folder path, so a leading slash is
                // removed first: "/img/icon.png" becomes "img/icon.png".
                if (path.startsWith("/")) path = path.substring(1);
                String sourcePath = api.getAppConfig().getMiniAppSourcePath(activity);
                String fileAbsolutePath = sourcePath + path;
                // The file is decoded only when FileUtil2.isInsideFolder accepts it as lying
                // within the source folder; otherwise the screenshot is used.
                bitmap = FileUtil2.isInsideFolder(sourcePath, fileAbsolutePath) ? BitmapFactory.decodeFile(fileAbsolutePath) : null;
                if (bitmap == null) bitmap = pageBitmap;
                if (bitmap == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(bitmap);
                }
            }
        }
    }

    private Bitmap getPageBitmap(AppletPageView page) {
        if (page == null) return null;
        return page.captureScreenshot(false);
    }
}
