package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A grid that measures every row, so it grows to its full height inside a scrolling parent.
 */
class FullGrownGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
