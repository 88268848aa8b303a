/*
 * True for arrays holding at least one byte, false when empty.
 */
package com.ralrevio.virtualkeypad.managers

internal fun hasNonEmptyBytes(bytes: ByteArray): Boolean {
    return !(bytes.size == 0)
}
