/*
 * Collects chunks of a motion-JPEG stream in a ByteBuffer and decodes the newest complete frame
 * into bitmap. read appends the chunks and finds the frame between the JPEG start (FF D8) and end
 * (FF D9) markers. It then decodes the frame and passes the frame's end to buffer.shift.
 */
package com.ralrevio.virtualkeypad.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class MjpegParser {
    enum class State {
        OUTSIDE,
        STARTING,
        INSIDE,
        STOPPING,
    }

    internal var buffer = ByteBuffer(1024*32)
    internal var state = State.OUTSIDE
    var bitmap: Bitmap? = null
    var changed = false
    internal var location = 0
    internal var jpegSize = 0

    private val ff = 0xFF.toByte()
    private val d8 = 0xD8.toByte()
    private val d9 = 0xD9.toByte()
    private val start_tag = byteArrayOf(ff, d8)
    private val end_tag = byteArrayOf(ff, d9)

    /**
     * Scans backwards, matching needle from its last byte, and returns the index of that last
     * byte. If nothing matches, i falls to -1 and that is returned.
     */
    fun findLast(haystack: ByteArray, needle: ByteArray, start: Int = haystack.size - 1): Int {
        var inneedle = 0
        var i = start
        while (i >= 0) {
            if (haystack[i] == needle[needle.size - inneedle - 1]) {
                inneedle++
                if (inneedle == needle.size) return i + inneedle - 1
            } else {
                inneedle = 0
            }
            i--
        }

        return i
    }

    fun findNext(haystack: ByteArray, needle: ByteArray, start: Int = 0): Int {
        var inneedle = 0
        var i = start
        while (i < haystack.size) {
            if (haystack[i] == needle[inneedle]) {
                inneedle++
                if (inneedle == needle.size) return i - inneedle + 1
            } else {
                inneedle = 0
            }
            ++i
        }

        return -1
    }

    fun read(bytes: Iterable<ByteArray>) {
        val sizes = bytes.sumBy { it.size }
        buffer.ensure(sizes)

        for (x in bytes) buffer.addAll(x)

        val end_location = findLast(buffer.array, end_tag, buffer.size - 1)

        if (end_location < 0) return

        val count = 2
        // Starting at end_location - 2 skips the FF of the current end marker: with the marker at
        // 99-100, the search starts at 98. With no earlier marker this gives -1, so the start
        // search begins at 0.
        var prev_end = findLast(buffer.array, end_tag, end_location - count)
        val start_location = findNext(buffer.array, start_tag, prev_end+1)

        if (start_location < 0 || start_location > end_location) return

        bitmap = BitmapFactory.decodeByteArray(buffer.array, start_location, end_location-start_location + 1)

        buffer.shift(end_location)
    }
}
