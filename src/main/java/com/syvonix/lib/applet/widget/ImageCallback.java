/*
 * Image-loader callback for ToastView. A successful load is posted to the toast's image view as a
 * BitmapSetter, and a failure leaves the image unchanged.
 */
package com.syvonix.lib.applet.widget;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;

class ImageCallback implements BitmapCallback {
    final ToastView toastView;

    ImageCallback(ToastView toastView) {
        this.toastView = toastView;
    }

    @Override
    public void onLoadSuccess(Bitmap bm) {
        toastView.imageView.post(new BitmapSetter(this, bm));
    }

    @Override
    public void onLoadFailure() {
    }
}
