/*
 * Rotates a horizontal seek bar upright. Measurement and size changes swap width and height,
 * drawing rotates the canvas, and touches map the vertical position to progress. Every branch of
 * onTouchEvent that runs sets progress and then re-applies the swapped size.
 */
package com.ralrevio.virtualkeypad.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A seek bar turned upright: the bottom is 0 and the top is max.
 */
class VerticalSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatSeekBar(context, attrs) {
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        // super measured with swapped specs, so its results are swapped back for the upright view.
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(c: Canvas) {
        c.rotate(-90f)
        // The -90 degree rotation turns the bar upright, and translating by -height moves it back
        // into view.
        c.translate(-height.toFloat(), 0f)
        super.onDraw(c)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // The fraction is the distance from the bottom over the height: y at height gives
                // 0 and y at 0 gives 1. For example, height 200, y 50 and max 100 give 0.75 and
                // progress 75. Touches outside the bar are clamped to 0 or max.
                val fraction = (height - event.y) / height
                progress = (max * fraction.coerceIn(0f, 1f)).toInt()
                // Re-runs the swapped size handling with the current size after progress changes.
                onSizeChanged(width, height, 0, 0)
            }
        }
        return true
    }
}
