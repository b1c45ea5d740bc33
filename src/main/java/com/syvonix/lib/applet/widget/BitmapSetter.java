/*
 * Runnable that puts a loaded bitmap into the toast's image view; ImageCallback posts it to that
 * view, so it runs on the UI thread.
 */
package com.syvonix.lib.applet.widget;

import android.graphics.Bitmap;

class BitmapSetter implements Runnable {
    final ImageCallback imageCallback;
    final Bitmap bitmap;

    BitmapSetter(ImageCallback imageCallback, Bitmap bitmap) {
        this.imageCallback = imageCallback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        imageCallback.toastView.imageView.setImageBitmap(bitmap);
    }
}
