/*
 * Formats a number with no fraction digits, scaling values above a thousand or a million down to a
 * K or M suffix.
 */
package com.ralrevio.virtualkeypad.helpers

import java.text.NumberFormat

object NumberHelper {
    internal val format = NumberFormat.getNumberInstance()

    init {
        format.maximumFractionDigits = 0
    }

    fun suffix(value: Double): String {
        if (value > 1000000) return format.format(value / 1000000.0) + "M"
        if (value > 1000) return format.format(value / 1000.0) + "K"
        return format.format(value)
    }
}
