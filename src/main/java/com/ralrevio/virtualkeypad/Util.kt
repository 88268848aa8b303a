/*
 * Provides string helpers for `${key}` substitution and for stripping one pair of enclosing double
 * quotes, plus a byte-array join.
 */
package com.ralrevio.virtualkeypad

import kotlin.text.endsWith
import kotlin.text.startsWith

import org.apache.commons.lang3.text.StrSubstitutor

fun String.sub(vararg params: Pair<String, Any>) = StrSubstitutor(params.toMap()).replace(this)

fun String.trimQuotes(): String {
    var str = this
    if (str.startsWith("\"") && str.endsWith("\"")) {
        str = str.substring(1, str.length - 1)
    }
    return str
}

fun concatenate(vararg arrays: ByteArray): ByteArray {
    // The output length is the sum of the input sizes; idx advances by each array's size, so the
    // arrays land back to back in argument order.
    val bytes = ByteArray(arrays.sumBy { it.size })
    var idx = 0
    for (array in arrays) {
        array.copyInto(bytes, idx)
        idx += array.size
    }
    return bytes
}
