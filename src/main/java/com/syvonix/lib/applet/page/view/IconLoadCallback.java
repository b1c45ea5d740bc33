/*
 * Receives a loaded tab icon bitmap and posts it to the tab's icon view, so the bitmap is set on
 * that view's UI thread. A failure leaves the icon unchanged.
 */
package com.syvonix.lib.applet.page.view;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;

class IconLoadCallback implements BitmapCallback {
    final TabItemView itemView;

    IconLoadCallback(TabItemView itemView) {
        this.itemView = itemView;
    }

    @Override
    public void onLoadSuccess(Bitmap bitmap) {
        this.itemView.icon.post(new SetBitmapRunnable(this, bitmap));
    }

    @Override
    public void onLoadFailure() {
    }
}
