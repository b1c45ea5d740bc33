/*
 * Turns one rectangle of a bitmap into an image file. A single invoke call crops the rectangle,
 * scales the crop to the target size and compresses it into a new file in dir, named with the
 * current time in milliseconds. It then recycles the source bitmap as well as its own
 * intermediates, so the caller hands canvasBmp over and must not draw with it afterwards.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Bitmap
import com.syvonix.lib.applet.ext.screen.ensureDirectory
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/**
 * Crops, scales and encodes the canvas content to a temporary file.
 */
internal class BitmapExporter(
    private val canvasBmp: Bitmap,
    private val x: Int,
    private val y: Int,
    private val width: Int,
    private val height: Int,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val dir: File,
    private val extension: String,
    private val isPng: PngFormatCheck,
    private val quality: Int
) : () -> File {

    override fun invoke(): File {
        // The crop size is clamped to what lies past x and y: a 100-pixel-wide source with x=80
        // and width=50 gives a 20-pixel-wide crop. x and y themselves are not clamped.
        val sharedCanvasBmp = Bitmap.createBitmap(
            canvasBmp, x, y,
            min(width, canvasBmp.width - x),
            min(height, canvasBmp.height - y),
            null, true
        )

        // Filtering is on, so scaling uses bilinear sampling instead of nearest-neighbour.
        val scaledBmp = Bitmap.createScaledBitmap(
            sharedCanvasBmp,
            targetWidth, targetHeight,
            true
        )

        dir.ensureDirectory()
        val file = File(dir, "tmp_${System.currentTimeMillis()}.$extension")
        // Any format other than "png" is written as JPEG, whatever the file extension is.
        val type: Bitmap.CompressFormat =
            if (isPng()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG

        val stream = FileOutputStream(file)
        scaledBmp.compress(type, quality, stream)
        stream.flush()
        stream.close()
        // The exporter recycles the caller's bitmap, so a second invoke would start from a
        // recycled bitmap.
        canvasBmp.recycle()

        sharedCanvasBmp.recycle()
        scaledBmp.recycle()
        return file
    }
}
