/*
 * Turns scroll direction from the base list detector into visibility calls: scrolling up calls
 * hide and scrolling down calls show on the supplied VisibilityManager. The onScroll and
 * onScrollStateChanged overrides only pass through to the base class.
 */
package com.ralrevio.virtualkeypad.views

import android.widget.AbsListView

class AbsListViewScrollDetectorImpl(listView: AbsListView, private val visibilityManager: VisibilityManager) : AbsListViewScrollDetector(listView) {

    interface VisibilityManager {
        fun show()
        fun hide()

    }

    override fun onScrollUp() {
        visibilityManager.hide()
    }
    override fun onScrollDown() {
        visibilityManager.show()
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        super.onScrollStateChanged(view, scrollState)
    }

}
