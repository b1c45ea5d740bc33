/*
 * Builds a uniform scale transform by using the first array entry for both scale values, setting
 * every other value to zero and creating a new Matrix.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Matrix
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.Transform
import org.json.JSONArray

internal class ScaleTransformSupplier(private val data: JSONArray) : () -> Transform {

    override fun invoke(): Transform {
        return Transform(
            data.optDouble(0).toFloat(),
            data.optDouble(0).toFloat(),
            0f, 0f, 0f, 0f, Matrix()
        )
    }

    /**
     * Each call returns a new identity Matrix.
     */
    private companion object : () -> Matrix {

        override fun invoke(): Matrix {
            return Matrix()
        }
    }
}
