/*
 * Draws a seek bar as a white horizontal line across the full width, with a 30-pixel circle as the
 * knob. These two shapes replace the standard track and thumb.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.SeekBar

class HorizontalSeekBar : SeekBar {
    companion object {
        /**
         * One Paint is shared by every instance, so changing it restyles all of them.
         */
        private val paint = Paint()

        init {
            paint.color = Color.WHITE
            paint.strokeWidth = 10f
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * super.onDraw is not called, so only the line and circle below are drawn.
     */
    override fun onDraw(c: Canvas) {
        val y = (c.height / 2).toFloat()
        val runningX: Float = c.width.toFloat()
        val startX: Float = 0f
        // The knob centre sits at progress/max of the width; for example, progress 25 with max 100
        // puts it at a quarter of the width.
        val knobPercent: Float = (progress.toFloat() / max.toFloat())
        c.drawLine(startX, y, runningX, y, HorizontalSeekBar.paint)
        c.drawCircle(runningX * knobPercent, y, 30f, HorizontalSeekBar.paint)
    }
}
