/*
 * On swipe-to-refresh, gives tab.uiTryTo an event-reload block plus a second block that clears
 * doorbellView's refreshing flag.
 */
package com.ralrevio.virtualkeypad.tabs

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RingDoorbellRefreshListener constructor(private val tab: RingDoorbellTab) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        tab.uiTryTo({
            tab.refreshEvents()
        }, {
            tab.doorbellView.isRefreshing = false
        })
    }
}
