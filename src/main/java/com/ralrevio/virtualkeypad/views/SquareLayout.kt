/*
 * Measures this RelativeLayout with its width spec in both directions, so its height follows its
 * width.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * A layout as tall as it is wide.
 */
class SquareLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
