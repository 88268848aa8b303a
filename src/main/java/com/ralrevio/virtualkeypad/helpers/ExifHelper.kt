package com.ralrevio.virtualkeypad.helpers

import android.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.IOException

object ExifHelper {
    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) that the image's Exif orientation asks
     * for. Bytes without Exif data, or that cannot be read, give 0.
     */
    fun getOrientation(data: ByteArray): Int {
        return try {
            when (ExifInterface(ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            0
        }
    }
}
