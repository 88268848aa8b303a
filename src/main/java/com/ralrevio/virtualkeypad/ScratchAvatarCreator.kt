package com.ralrevio.virtualkeypad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * Draws a stand-in avatar for a person without a photo: their initials on a round background.
 */
class ScratchAvatarCreator {

    /**
     * A square bitmap of size pixels; the initials are textSize pixels high and spacing pixels
     * apart.
     */
    fun createAvatarImage(initials: List<Char>, size: Int, spacing: Int, textSize: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, background)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            this.textSize = textSize.toFloat()
            textAlign = Paint.Align.CENTER
        }
        val baseline = size / 2f - (text.descent() + text.ascent()) / 2f
        // Each initial gets its own slot, centred as a group.
        val start = size / 2f - spacing * (initials.size - 1) / 2f
        initials.forEachIndexed { i, c -> canvas.drawText(c.uppercase(), start + i * spacing, baseline, text) }
        return bitmap
    }
}
