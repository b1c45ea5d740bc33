/*
 * Frees the bitmap's pixel memory through recycle, leaving the bitmap unusable.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Bitmap

internal object BitmapRecycler : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }
}
