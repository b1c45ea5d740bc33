package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import java.io.File

/**
 * Result of one [ImageLoader.load]; it may be called on a worker thread.
 */
interface ImageLoaderCallback<R> {

    fun onLoadSuccess(r: R)

    fun onLoadFailure()
}

interface BitmapCallback : ImageLoaderCallback<Bitmap>

interface DrawableCallback : ImageLoaderCallback<Drawable>

interface FileCallback : ImageLoaderCallback<File>
