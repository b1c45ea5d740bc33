/*
 * Bitmap helpers that render a WebView into a new RGB_565 bitmap the size of its measured bounds,
 * decode an existing file into a bitmap, and wrap a bitmap as a Drawable using a context's
 * resources. The capture either replays the WebView's recorded Picture or draws the view directly
 * into the same canvas.
 */
package com.syvonix.lib.applet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import java.io.File;

/**
 * 该类是用于操作Bitmap的方法。
 */
public class BitmapUtil {
    public static Bitmap captureWebView(final WebView webView, boolean onlyVisibleScrollBounds) {
        // The bitmap takes the measured width and height. A WebView that has not been measured
        // reports 0, and Bitmap.createBitmap throws for a zero size. RGB_565 stores no alpha
        // channel.
        Bitmap returnBitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                webView.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(returnBitmap);
        int bgColor = ContextCompat.getColor(webView.getContext(), android.R.color.transparent);
        canvas.drawColor(bgColor);
        // When the flag is true, the Picture from capturePicture is drawn into a canvas only as
        // large as the view, so content outside those bounds is clipped. When it is false, the
        // view draws itself as it currently renders.
        if (onlyVisibleScrollBounds) {
            Picture snapShot = webView.capturePicture();
            snapShot.draw(canvas);
        } else {
            webView.draw(canvas);
        }

        return returnBitmap;
    }

    public static Bitmap captureWebViewInActivity(Activity activity, final WebView webView, boolean onlyVisibleScrollBounds) {
        // Delegates straight to captureWebView with the same WebView and flag.
        return captureWebView(webView, onlyVisibleScrollBounds);
    }

    public static Bitmap decodeFile(File file, BitmapFactory.Options opts) {
        // Returns null without touching BitmapFactory for a null or missing file.
        // BitmapFactory.decodeFile also returns null when the file cannot be decoded, so a null
        // result covers both cases.
        if (file == null || !file.exists())
            return null;

        String path = file.getAbsolutePath();
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * 图片转drawable
     * @param context context
     * @param bitmap bitmap
     * @return drawable drawable
     */
    public static Drawable toDrawable(final Context context, Bitmap bitmap) {
        // Stays null unless both the context and the bitmap are non-null.
        Drawable drawable = null;
        if (context != null && bitmap != null) {
            Resources resources = context.getResources();
            drawable = new BitmapDrawable(resources, bitmap);
        }
        return drawable;
    }
}
