/*
 * A home-screen section that lists up to the ten most recent events for the current control
 * system. collect asks EventManager for older events, takes the first SUBSET of its event list,
 * drops events without a message and gives the rest to one shared adapter. renderGroup inflates
 * the section layout and binds that same adapter, so later collect calls and notifyDataSetChanged
 * update views already on screen.
 */
package com.ralrevio.virtualkeypad.sections

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.helpers.ErrorHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.tabs.HistoryTab
import com.ralrevio.virtualkeypad.views.CellID
import com.ralrevio.virtualkeypad.views.EventAdapter
import org.jetbrains.anko.setTextResource

open class HistorySection(activity : MenuActivity) : Section(activity) {

    override val priority = HISTORY_KEY
    override val iconId = R.string.dmpicon_history
    override val name = context.getString(R.string.history)
    override val supportsChange = false
    override val tabKey = HistoryTab.key()

    /**
     * Reading collection always throws UnsupportedOperationException; the ArrayList is only the
     * initial backing value.
     */
    override var collection : MutableList<CellID> = ArrayList()
        get() = throw UnsupportedOperationException()

    override val bundle: String
        get() = throw UnsupportedOperationException()

    override val included : List<CellID>
        get() = throw UnsupportedOperationException()

    protected val SUBSET = 10

    /**
     * Created once with a limit of SUBSET and shared by collect and every view built by
     * renderGroup.
     */
    internal open var adapter: EventAdapter =
        EventAdapter(activity as ApplicationActivity).setLimit(SUBSET)

    override suspend fun collect() {
        val subset : MutableList<Event?>

        try {
            EventManager.fetchOldEvents(ControlSystemsManager.currentSystem?.id)
        } catch ( error : LocalError ) {
            ErrorHelper.report(error)
        } finally {
            // Slicing a copy leaves EventManager.events untouched; with 3 events the slice is
            // indexes 0 to 3, with 25 it is 0 to 10.
            subset = ArrayList(EventManager.events)
                    .subList(0, Math.min(SUBSET, EventManager.events.size))

            val filtered = ArrayList<Event>()

            // Skip events without a usable message
            for ( event in subset ) {
                // Filtering happens after the cut to ten, so fewer than ten rows can appear.
                if ( event?.message != null && event.message != "null" ) {
                    filtered.add(event)
                }
            }

            adapter.events = filtered
        }
    }

    override fun renderGroup(context: Context?, parent: ViewGroup): View {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_history_section, parent, false)

        view.findViewById<View>(R.id.view_all).setOnClickListener {
            // getValue throws if tabs has no entry for HistoryTab.key().
            hostActivity.setFragment(
                hostActivity.tabs.getValue(
                    HistoryTab.key()
                )
            )
        }
        view.findViewById<TextView>(R.id.title).text = name
        view.findViewById<TextView>(R.id.icon).setTextResource(iconId)
        view.findViewById<AbsListView>(R.id.list_view).adapter = adapter
        view.findViewById<AbsListView>(R.id.list_view).visibility = View.VISIBLE

        return view
    }

    /**
     * Refreshes the base section first, then the adapter so the list redraws.
     */
    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        adapter.notifyDataSetChanged()
    }
}
