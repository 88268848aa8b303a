/*
 * Shows the event history of one site door, passed in the "door" intent extra. init wires an inner
 * adapter to the list, filter field and swipe layout, then loads through EventManager.refreshSite
 * inside uiTryTo. The adapter narrows the base filter result to that door's events, fetches older
 * site events when scrolling nears the end, and reruns refreshSite on pull-to-refresh. Client
 * events are passed to SiteActivity.handleClientEvent.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteEvent
import com.ralrevio.virtualkeypad.views.EventAdapter

class DoorHistoryActivity : ApplicationActivity(), ClientEventHandler {
    override var contentViewId: Int = R.layout.activity_door_history

    override fun handleClientEvent(e: Event, v: View) {
        SiteActivity.handleClientEvent(e, v)
    }

    override fun init() {
        // The caller must put a serializable SiteDoor under "door"; its siteNumber decides which
        // events the list keeps.
        val door = intent.extras?.getSerializable("door") as SiteDoor
        val filter = findViewById<EditText>(R.id.filterText)
        val view = findViewById<ListView>(R.id.historyList)
        val refresh = findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        val adapter = SiteDoorHistoryAdapter(door, view, refresh, filter)
        view.adapter = adapter

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        uiTryTo {
            adapter.load {
                EventManager.refreshSite()
            }
        }
    }

    inner class SiteDoorHistoryAdapter(val door: SiteDoor, eventList: ListView?, swipeLayout: SwipeRefreshLayout?, filterEdit: EditText?) : EventAdapter(this@DoorHistoryActivity, eventList, swipeLayout, filterEdit, this@DoorHistoryActivity) {

        override fun filter(): List<Event> {
            // Every event from the base filter is cast to SiteEvent and kept only if its
            // doorSiteNumber equals this door's siteNumber.
            val allowed = super.filter().filter { (it as SiteEvent).doorSiteNumber == door.siteNumber }
            // The narrowed list is also stored in events, so the adapter's own list holds only
            // this door's entries.
            events = ArrayList(allowed)
            return allowed
        }

        init {

            eventList?.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

                // Fetch older events once the list is scrolled past 80% of its items
                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    // For example, first 10, 6 visible and 20 total gives 16 >= 16, so more is
                    // true.
                    val more = (firstVisibleItem + visibleItemCount) >= (totalItemCount * 0.8)
                    // With filter text typed, fetching stops once EventManager holds
                    // FILTERED_LIMIT events; with null or empty text it is always allowed.
                    val allowed = if (filterText != null && !filterText!!.isEmpty()) {
                        EventManager.events.size < EventManager.FILTERED_LIMIT
                    } else {
                        filterText?.isEmpty() ?: true
                    }
                    // No fetch starts while loading is set, and none once EventManager.moreEvents
                    // is false.
                    if (more && allowed && !loading) {
                        if (EventManager.moreEvents) {
                            uiTryTo {
                                load {
                                    EventManager.fetchOldSiteEvents()
                                }
                            }
                        }
                    }
                }
            })

            // Pull-to-refresh reloads through refreshSite, the same load init runs first.
            swipeLayout?.setOnRefreshListener {
                uiTryTo {
                    load {
                        EventManager.refreshSite()
                    }
                }
            }
        }
    }

}
