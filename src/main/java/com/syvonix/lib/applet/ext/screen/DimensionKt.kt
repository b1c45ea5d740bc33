/*
 * Converts between dp, sp and pixels using the display density of a Context; the View forms use
 * the view's context. The Number forms go through toFloat and the Float dip, so their pixel
 * results are truncated, while reverse conversions return unrounded Floats.
 */
@file:JvmName("DimensionKt")

package com.syvonix.lib.applet.ext.screen

import android.content.Context
import android.view.View

//========== main =================================================================================
fun Context.dip(dip: Int) = (dip * resources.displayMetrics.density).toInt()

/**
 * The result is truncated, not rounded. At density 2.75, 1.5 gives 4.125, which becomes 4.
 */
fun Context.dip(dip: Float) = (dip * resources.displayMetrics.density).toInt()

/**
 * Returns an unrounded Float.
 */
fun Context.px2dip(px: Int) = px / resources.displayMetrics.density

/**
 * scaledDensity includes the user's font scale, so this can differ from px2dip.
 */
fun Context.px2sp(px: Int) = px / resources.displayMetrics.scaledDensity

//========== extension ============================================================================
fun View.dip(dip: Int) = context.dip(dip)

fun View.dip(dip: Float) = context.dip(dip)

/**
 * The argument is treated as pixels despite its name.
 */
fun View.px2sp(sp: Int) = context.px2sp(sp)

//========== named forms ==========================================================================
fun dipToPixel(context: Context, value: Number): Int = context.dip(value.toFloat())

fun dipToPixel(view: View, value: Number): Int = view.dip(value.toFloat())

/**
 * Without this JvmName, the extension would compile to the same JVM signature as the top-level
 * dipToPixel(Context, Number) and clash.
 */
@JvmName("contextDipToPixel")
fun Context.dipToPixel(value: Number): Int = dip(value.toFloat())

@JvmName("viewDipToPixel")
fun View.dipToPixel(value: Number): Int = dip(value.toFloat())

/**
 * For example, 300 px at density 3 gives 100.0.
 */
fun pxToDip(context: Context, px: Number): Float = px.toFloat() / context.resources.displayMetrics.density

@JvmName("contextPxToDip")
fun Context.pxToDip(px: Number): Float = pxToDip(this, px)

fun pxToSp(context: Context, px: Number): Float = px.toFloat() / context.resources.displayMetrics.scaledDensity

fun pxToSp(view: View, px: Number): Float = pxToSp(view.context, px)
