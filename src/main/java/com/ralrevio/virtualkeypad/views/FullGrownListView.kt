package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * A list that measures every row, so it grows to its full height inside a scrolling parent.
 */
class FullGrownListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
