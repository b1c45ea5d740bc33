/*
 * Splits a byte array into fixed-size chunks and joins byte arrays back together, always copying
 * into new arrays. The array-level merge folds its elements left to right by repeatedly calling
 * the pairwise merge.
 */
package com.syvonix.lib.applet.ui

import kotlin.math.ceil

/**
 * 拆分二进制数组
 * @param chunkSize 字节数组块的字节个数
 * @return 二进制数组块数组
 */
fun ByteArray.split(chunkSize: Int): Array<ByteArray> {
    val size: Int = this.size
    // Rounds up so a short tail still gets its own chunk: 10 bytes with chunkSize 4 gives
    // ceil(2.5) = 3 chunks, and an empty array gives none.
    val count: Int = ceil(size.toDouble() / chunkSize).toInt()
    var byteArrays: Array<ByteArray> = arrayOf()
    for (index: Int in 0 until count) {
        val fromIndex: Int = chunkSize * index
        var toIndex: Int = fromIndex + chunkSize
        // Clamps the last chunk to the array end, so for 10 bytes and chunkSize 4 the third chunk
        // covers [8, 10).
        if (toIndex > size) {
            toIndex = size
        }
        byteArrays += this.copyOfRange(fromIndex, toIndex)
    }
    return byteArrays
}

/**
 * 向字节数组中融入另一段字节数组
 * @param another 另一段字节数组
 * @return 融合后的字节数组
 */
fun ByteArray.merge(another: ByteArray): ByteArray {
    val count: Int = this.size
    val plusCount: Int = another.size
    // The result holds this array's bytes first, then another's starting at offset count; sizes 2
    // and 3 give a 5-byte array.
    val byteArray: ByteArray = ByteArray(count + plusCount)
    this.copyInto(destination = byteArray, destinationOffset = 0, startIndex = 0, endIndex = count)
    another.copyInto(
        destination = byteArray,
        destinationOffset = count,
        startIndex = 0,
        endIndex = plusCount
    )
    return byteArray
}

/**
 * 合并所有字节数组，跳过为null的数组；首个数组为null时返回null
 * @return 所有字节数组的合并
 */
fun Array<ByteArray?>.merge(): ByteArray? {
    val count: Int = this.size
    if (count == 0) {
        return null
    } else if (count == 1) {
        // A single element is returned as is, without copying, and may be null.
        return this[0]
    }
    var byteArray: ByteArray? = this[0]
    for (i: Int in 1 until count) {
        // Only the head can be null here, since each merge yields a non-null array, so a null
        // first element ends with null while later nulls are skipped; [a, null, b] gives a
        // followed by b.
        byteArray ?: return null
        val plus: ByteArray = this[i] ?: continue
        byteArray = byteArray.merge(plus)
    }
    return byteArray
}
