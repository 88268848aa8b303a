/*
 * Shows the current system's event history through an EventAdapter, which is given the list, the
 * pull-to-refresh layout and the filter field. The first load has EventManager refresh for the
 * current system's id. onResume only redraws from the data the adapter already holds.
 */
package com.ralrevio.virtualkeypad.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ClientEventHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.views.EventAdapter

class HistoryTab : Tab() {
    /**
     * Null until onCreateView, so an earlier onResume does nothing.
     */
    private var historyAdapter: EventAdapter? = null

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.history)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_history)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Logged each time the view is created, so rebuilding the view logs another visit.
        Logger.log(Logger.Level.ANALYTICS, "History", "Visited")
        val view = inflater.inflate(R.layout.tab_history, container, false)
        setDefaultViews(view, true)

        val filterEdit = view.findViewById<EditText>(R.id.filterText)
        val eventList = view.findViewById<ListView>(R.id.historyList)
        val swipeLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)

        // The adapter pages older events in on scroll and refreshes on a pull.
        historyAdapter = EventAdapter(activity as ApplicationActivity, eventList, swipeLayout, filterEdit, activity as? ClientEventHandler)
        eventList.adapter = historyAdapter
        // The refresh is handed over as a lambda, so the adapter decides when it runs. A null
        // current system passes a null id.
        uiTryTo { historyAdapter?.load { EventManager.refresh(ControlSystemsManager.currentSystem?.id) } }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Redraws the rows without fetching anything new.
        historyAdapter?.notifyDataSetChanged()
    }

    companion object {
        fun key(): String = "History"
    }
}
