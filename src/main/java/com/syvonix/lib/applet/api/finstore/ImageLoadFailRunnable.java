/*
 * Runs on the UI thread after an icon load error: it shows a fixed toast on the stored activity,
 * then fails the original request's callback.
 */
package com.syvonix.lib.applet.api.finstore;

import com.syvonix.lib.applet.ext.screen.ToastUtilsKt;

class ImageLoadFailRunnable implements Runnable {

    final BitmapLoadCallback bitmapLoadCallback;

    ImageLoadFailRunnable(BitmapLoadCallback bitmapLoadCallback) {
        this.bitmapLoadCallback = bitmapLoadCallback;
    }

    @Override
    public void run() {
        ToastUtilsKt.showToast(bitmapLoadCallback.activity, "获取图片信息失败");
        bitmapLoadCallback.callback.onFail();
    }
}
