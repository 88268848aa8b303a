/*
 * Turns list scroll callbacks into onScrollUp or onScrollDown. It compares the first visible
 * position and the first child's top with the values saved from the previous call.
 */
package com.ralrevio.virtualkeypad.views

import android.widget.AbsListView

/**
 * Tells scrolling up from scrolling down by the first visible row and its top.
 */
abstract class AbsListViewScrollDetector(private val listView: AbsListView) : AbsListView.OnScrollListener {
    private var lastFirstVisibleItem = 0
    private var lastTop = 0

    abstract fun onScrollUp()
    abstract fun onScrollDown()

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // With no child laid out, top counts as 0.
        val top = listView.getChildAt(0)?.top ?: 0
        if (firstVisibleItem == lastFirstVisibleItem) {
            // Same first row: a smaller top than before calls onScrollUp (top -20 after -10), a
            // larger one calls onScrollDown, and an equal one calls neither.
            if (top < lastTop) onScrollUp() else if (top > lastTop) onScrollDown()
        } else if (firstVisibleItem > lastFirstVisibleItem) {
            onScrollUp()
        } else {
            onScrollDown()
        }
        lastFirstVisibleItem = firstVisibleItem
        lastTop = top
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
}
