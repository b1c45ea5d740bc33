/*
 * Receives the result of a bitmap load for one TabItemView; only success acts, passing the bitmap
 * and this callback to an IconBitmapSetter through AsyncKt.runOnUiThread.
 */
package com.syvonix.lib.applet.page.view;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.ui.AsyncKt;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;

class IconLoadCallback implements BitmapCallback {

    final TabItemView view;

    IconLoadCallback(TabItemView view) {
        this.view = view;
    }

    @Override
    public void onLoadFailure() {

    }

    @Override
    public void onLoadSuccess(final Bitmap bitmap) {
        AsyncKt.runOnUiThread(view.getContext(), new IconBitmapSetter(this, bitmap));
    }
}
