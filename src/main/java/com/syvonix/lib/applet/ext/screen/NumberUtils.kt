/*
 * Null-tolerant number helpers plus dp-to-pixel conversion, each a separate extension.
 */
package com.syvonix.lib.applet.ext.screen

import android.content.Context

fun Int?.isNullOrLessThan(i: Int): Boolean = this == null || this < i

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Number> T?.orZero(): T = this.orDefault(
    when (T::class) {
        Long::class -> 0L
        Double::class -> 0.0
        Float::class -> 0f
        Short::class -> 0.toShort()
        Byte::class -> 0.toByte()
        else -> 0
    } as T
)

fun <T : Number> T?.orDefault(number: T): T = this ?: number

/**
 * Compares decimal text, so 1234 matches 12 and a null receiver is read as "null".
 */
fun <T : Number> T?.startsWithValue(number: T) = this.toString().startsWith(number.toString())

fun Number.dp2pixels(context: Context): Int = dipToPixel(context, this.toFloat())

fun Double.nanOrDefault(otherwise: Number) = if (this.isNaN()) otherwise.toDouble() else this

fun <T : Number> T?.isEqual(other: T): Boolean = this == other
