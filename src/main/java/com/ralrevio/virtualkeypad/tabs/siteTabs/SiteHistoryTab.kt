/*
 * Shows site events in a list that can be narrowed by the text field and by a chosen set of doors.
 * onCreateView builds a SiteHistoryAdapter over the list, swipe layout and filter field, then
 * looks up site doors and loads events through refreshSite. A header button opens a checklist of
 * tracked doors. The selected site numbers go into activeFilter, and the adapter's filter()
 * applies them after the base filtering. Scrolling near the end fetches older events, and a swipe
 * refreshes the list.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ClientEventHandler
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.Fonts
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.models.siteModels.SiteDoor
import com.ralrevio.virtualkeypad.models.siteModels.SiteEvent
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.views.EventAdapter

import org.jetbrains.anko.textResource

class SiteHistoryTab : Tab() {
    private var historyAdapter: SiteHistoryAdapter? = null

    /**
     * Holds the door site numbers ticked in the checklist. An empty list turns door filtering off,
     * so every event that passes the base filter is shown.
     */
    var activeFilter = mutableListOf<Int>()

    override fun name(): String {
        return VirtualKeypadApplication.instance.getString(R.string.events)
    }

    override fun icon(): String {
        return VirtualKeypadApplication.instance.getString(R.string.dmpicon_history)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.log(Logger.Level.ANALYTICS, "History", "Visited")
        val view = inflater.inflate(R.layout.tab_history, container, false)

        setDefaultViews(view, true)

        val filterEdit = view.findViewById<View>(R.id.filterText) as EditText
        val eventList = view.findViewById<View>(R.id.historyList) as ListView
        val swipeLayout = view.findViewById<View>(R.id.swipeLayout) as SwipeRefreshLayout

        this.historyAdapter = SiteHistoryAdapter(eventList, swipeLayout, filterEdit)
        eventList.adapter = this.historyAdapter

        // The door lookup runs before the first load, and both run inside uiTryTo.
        uiTryTo {
            DoorManager.getSiteDoors()

            this.historyAdapter?.load { EventManager.refreshSite() }
        }

        return view
    }

    override fun setDefaultViews(v: View, hideMenu: Boolean) {
        super.setDefaultViews(v, hideMenu)

        val header = v.findViewById<ViewGroup>(R.id.tab_header)

        val filterButton = TextView(context)
        filterButton.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        filterButton.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        filterButton.typeface = Fonts.dmpIcons
        filterButton.textResource = R.string.dmpicon_squares
        filterButton.textSize = 20f
        filterButton.setPadding(20, 0, 20, 0)
        header.addView(filterButton)

        filterButton.setOnClickListener {
            // Maps site number to door name for the checklist. If two tracked doors share a site
            // number, the later name wins.
            val doorList = mutableMapOf<Int, String>()

            DoorManager.trackedDoors.forEach {
                // Every tracked door is cast to SiteDoor, so any other door type throws here.
                doorList[(it as SiteDoor).siteNumber] = it.name
            }

            DialogHelper.showChecklist(activity, R.string.back, R.string.doors, activeFilter, doorList)
                    .done {
                        // The selection is copied into a new mutable list, and the adapter's
                        // events are cleared so the list is rebuilt under the new selection.
                        activeFilter = it.toMutableList()
                        historyAdapter?.updateFilter()
                    }
        }
    }

    override fun onResume() {
        super.onResume()

        // Redraws the list on resume with the events the adapter already holds.
        historyAdapter?.notifyDataSetChanged()
    }

    override fun available(): Boolean {
        return true
    }

    inner class SiteHistoryAdapter(eventList: ListView, swipeLayout: SwipeRefreshLayout, filterEdit: EditText) : EventAdapter(activity as ApplicationActivity, eventList, swipeLayout, filterEdit, (activity as ClientEventHandler)) {
        override fun onScroll(handler: ErrorHandler, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            // doLoadMore decides from the scroll positions whether to fetch more. Older site
            // events are then loaded through the activity's uiTryTo.
            if (doLoadMore(firstVisibleItem, visibleItemCount, totalItemCount)) {
                activity.uiTryTo { load { EventManager.fetchOldSiteEvents() } }
            }
        }

        override fun onRefresh(handler: ErrorHandler) {
            // A pull to refresh reloads the newest site events and uses the handler passed in for
            // errors.
            handler.uiTryTo { load { EventManager.refreshSite() } }
        }

        /**
         * Clears the current events so the list is rebuilt under the new filter.
         */
        fun updateFilter() {
            this.events = emptyList()
            notifyDataSetChanged()
        }

        override fun filter(): List<Event> {
            var evts = super.filter()

            // Keeps only events whose doorSiteNumber is selected. For example, with activeFilter
            // [3, 5] and events at doors 3, 4 and 5, only the events at doors 3 and 5 remain. Each
            // event is cast to SiteEvent, so any other event type throws.
            if (activeFilter.isNotEmpty()) {
                val filteredEvents = mutableListOf<Event>()
                for (e in evts) {
                    e as SiteEvent

                    if (activeFilter.contains(e.doorSiteNumber)) {
                        filteredEvents.add(e)
                    }
                }
                evts = filteredEvents
            }

            // Stores a fresh copy as the adapter's events and returns it, so events always match
            // the last filter result.
            this.events = ArrayList(evts)
            return this.events
        }
    }

    companion object {
        /**
         * Fixed identifier string for this tab.
         */
        fun key(): String {
            return "History"
        }
    }
}
