/*
 * Bitmap helpers: capture a WebView into a bitmap, decode a file only when it exists, and wrap a
 * bitmap as a drawable. The file and drawable helpers return null rather than throwing when their
 * input is null or missing.
 */
@file:JvmName("BitmapKt")

package com.syvonix.lib.applet.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.webkit.WebView
import java.io.File

fun WebView.snapshot(isSnapshotAll: Boolean): Bitmap? {
    try {
        if (isSnapshotAll) {
            val bitmap =
                Bitmap.createBitmap(measuredWidth, (contentHeight * scale).toInt(), Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            draw(canvas)
            return bitmap
        } else {
            isDrawingCacheEnabled = true
            val drawingCache = this.drawingCache
            // The cache is copied before caching is switched off, so the returned bitmap outlives
            // the cache.
            val bitmap = Bitmap.createBitmap(drawingCache)
            isDrawingCacheEnabled = false
            return bitmap
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun File?.decodeFile(opts: BitmapFactory.Options?): Bitmap? {
    return if (this != null && this.exists()) BitmapFactory.decodeFile(this.absolutePath, opts) else null
}

fun Bitmap?.toDrawable(context: Context?): Drawable? {
    return if (this != null && context != null) BitmapDrawable(context.resources, this) else null
}
