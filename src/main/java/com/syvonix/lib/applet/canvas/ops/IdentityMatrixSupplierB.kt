/*
 * Supplies a fresh identity Matrix on every call, so callers can mutate it without sharing.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Matrix

private object IdentityMatrixSupplierB : () -> Matrix {

    override fun invoke(): Matrix {
        return Matrix()
    }
}
