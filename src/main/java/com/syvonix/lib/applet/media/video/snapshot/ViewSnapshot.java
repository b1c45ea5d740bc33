/*
 * Captures a view into a bitmap through VideoUtils.captureBitmap and records bounds running from
 * the origin to the bitmap's size.
 */
package com.syvonix.lib.applet.media.video.snapshot;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import com.syvonix.lib.applet.media.video.danmaku.VideoUtils;

public class ViewSnapshot {

    public final Bitmap bitmap;
    public final RectF bounds = new RectF();

    public ViewSnapshot(View view) {
        this(view, 0);
    }

    public ViewSnapshot(View view, int flag) {
        bitmap = VideoUtils.captureBitmap(view);
        bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public boolean equals(Object o) {
        // Both delegate to Object, so snapshots compare equal only when they are the same
        // instance.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
