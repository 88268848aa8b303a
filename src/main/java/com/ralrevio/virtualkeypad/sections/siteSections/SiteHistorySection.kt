/*
 * Shows a site's event history as a menu section. collect fetches older site events, reports a
 * LocalError and keeps going, then fills the adapter with cached events. The inner adapter loads
 * more events while scrolling and refreshes the site on pull, both through the handler's uiTryTo.
 */
package com.ralrevio.virtualkeypad.sections.siteSections

import android.widget.EditText
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ClientEventHandler
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.sections.HistorySection
import com.ralrevio.virtualkeypad.views.EventAdapter
import kotlin.math.min

class SiteHistorySection(activity: MenuActivity) : HistorySection(activity) {
    override var adapter: EventAdapter = SiteHistoryAdapter()
    override val name = context.getString(R.string.events)

    override suspend fun collect() {
        try {
            try {
                // currentSite may be null, so the id passed here can be null.
                EventManager.fetchOldSiteEvents(SiteManager.currentSite?.id)
            }
            catch (error : LocalError) {
                ErrorHelper.report(error)
            }
        }
        finally {
            // Show at most SUBSET of the cached events, skipping ones without a real message
            adapter.limit = SUBSET
            // The list is copied and sliced before filtering, so fewer than SUBSET events can
            // show. With 3 cached events the slice is indexes 0 until 3.
            adapter.events =
                ArrayList(EventManager.events).subList(0, min(SUBSET, EventManager.events.size)).filter {
                    it?.message != null && it.message != "null"
                }
        }
    }

    /**
     * Casts hostActivity to both ApplicationActivity and ClientEventHandler, which throws if the
     * activity is not both.
     */
    inner class SiteHistoryAdapter(
        eventList: ListView? = null,
        swipeLayout: SwipeRefreshLayout? = null,
        filterEdit: EditText? = null
    ) :
        EventAdapter(
            hostActivity as ApplicationActivity,
            eventList,
            swipeLayout,
            filterEdit,
            hostActivity as ClientEventHandler
        ) {
        override fun onScroll(
            handler: ErrorHandler,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        ) {
            if (doLoadMore(firstVisibleItem, visibleItemCount, totalItemCount)) {
                handler.uiTryTo {
                    load {
                        // No site id is passed here, unlike in collect.
                        EventManager.fetchOldSiteEvents()
                    }
                }
            }
        }

        override fun onRefresh(handler: ErrorHandler)  {
            handler.uiTryTo {
                // Pull-to-refresh reloads through EventManager.refreshSite inside load.
                load{ EventManager.refreshSite() }
            }
        }
    }
}
