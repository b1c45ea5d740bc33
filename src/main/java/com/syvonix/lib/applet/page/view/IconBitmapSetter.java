/*
 * Holds a loaded bitmap and its IconLoadCallback as a Kotlin one-argument function that, when
 * invoked, shows the bitmap in the callback's item view icon.
 */
package com.syvonix.lib.applet.page.view;

import android.content.Context;
import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Puts the loaded bitmap into the tab icon; runs through runOnUiThread.
 */
class IconBitmapSetter implements Function1<Context, Unit> {
    final IconLoadCallback outer;
    final Bitmap bitmap;

    IconBitmapSetter(IconLoadCallback outer, Bitmap bitmap) {
        this.outer = outer;
        this.bitmap = bitmap;
    }

    @Override
    public Unit invoke(Context context) {
        // The context argument goes unused; the target view is reached through the callback held
        // in outer.
        outer.itemView.icon.setImageBitmap(bitmap);
        return null;
    }
}
