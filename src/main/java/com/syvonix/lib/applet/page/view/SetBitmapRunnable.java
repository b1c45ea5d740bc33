/*
 * Runnable posted by IconLoadCallback. When the icon view's queue runs it, it sets the stored
 * bitmap on that tab's icon.
 */
package com.syvonix.lib.applet.page.view;

import android.graphics.Bitmap;

class SetBitmapRunnable implements Runnable {

    final IconLoadCallback loadCallback;
    final Bitmap bitmap;

    SetBitmapRunnable(IconLoadCallback loadCallback, Bitmap bitmap) {
        this.loadCallback = loadCallback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        loadCallback.itemView.icon.setImageBitmap(bitmap);
    }
}
