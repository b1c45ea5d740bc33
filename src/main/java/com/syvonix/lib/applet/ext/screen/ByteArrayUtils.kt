/*
 * Splits byte arrays into fixed-size chunks and joins arrays by copying them into new ones.
 */
package com.syvonix.lib.applet.ext.screen

fun ByteArray.split(secSize: Int): Array<ByteArray> {
    val arrayLength = size
    // Example: 10 bytes with secSize 4 give ceil(2.5) = 3 chunks of 4, 4 and 2 bytes, and an empty
    // array gives none.
    val num = kotlin.math.ceil(arrayLength.toDouble() / secSize).toInt()
    return (0 until num).fold(arrayOf()) { acc, i ->
        val start = i * secSize
        val end = if (start + secSize > arrayLength) arrayLength else start + secSize
        acc + copyOfRange(start, end)
    }
}

fun ByteArray.merge(another: ByteArray): ByteArray {
    val result = ByteArray(size + another.size)
    System.arraycopy(this, 0, result, 0, size)
    System.arraycopy(another, 0, result, size, another.size)
    return result
}

fun Array<ByteArray?>.merge(): ByteArray? {
    if (isEmpty()) {
        return null
    }
    val n = size
    if (n == 1) {
        // A single element is returned as is, not copied.
        return this[0]
    }
    var destArray: ByteArray? = this[0]
    for (i in 1 until n) {
        // Null entries after the first are skipped, but a null first entry makes the result null.
        this[i]?.let {
            destArray?.let { dest ->
                destArray = dest.merge(it)
            } ?: return null
        }
    }
    return destArray
}
