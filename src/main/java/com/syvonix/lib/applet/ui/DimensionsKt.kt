@file:JvmName("DimensionsKt")

package com.syvonix.lib.applet.ui

import android.content.Context
import android.view.View

/**
convert dip to corresponding pixel
 */
fun Context.dip(dip: Int): Int = (this.resources.displayMetrics.density * dip).toInt()

/**
convert dip to corresponding pixel
 */
fun Context.dip(dip: Float): Int = (this.resources.displayMetrics.density * dip).toInt()

/**
convert pixel to corresponding dip
 */
fun Context.px2dip(px: Int): Float = px / this.resources.displayMetrics.density

/**
convert pixel to corresponding sp
 */
fun Context.px2sp(px: Int): Float = px / this.resources.displayMetrics.scaledDensity

/**
 * convert dip to corresponding pixel
 */
fun View.dip(dip: Int): Int = this.context.dip(dip)

/**
 * convert dip to corresponding pixel
 */
fun View.dip(dip: Float): Int = this.context.dip(dip)

/**
 * convert pixel to corresponding sp
 */
fun View.px2sp(px: Int): Float = this.context.px2sp(px)
