/*
 * Shows EventManager's events as rows in a ListView, narrowed by a whitespace-separated search
 * filter and optionally capped by a row limit. The init block wires the optional list, search box
 * and swipe layout to this adapter. Scrolling near the end or swiping down runs load, which calls
 * EventManager through the ErrorHandler. Every notifyDataSetChanged call rebuilds events from
 * EventManager through filter(), so the data source, the filter text and the loading flag are
 * shared state that all paths go through.
 */
package com.ralrevio.virtualkeypad.views

import android.content.Context
import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView

import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.ClientEventHandler
import com.ralrevio.virtualkeypad.ErrorHandler
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.Colors
import com.ralrevio.virtualkeypad.helpers.ViewBuilder
import com.ralrevio.virtualkeypad.helpers.ViewHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.models.Event

import java.util.Arrays

import org.jetbrains.anko.hintResource

/**
 * The handler is only used by the scroll and refresh listeners to run loads; any null view
 * argument simply leaves that listener unwired.
 */
open class EventAdapter(
    val context: Context,
    handler: ErrorHandler,
    eventList: ListView? = null,
    val swipeLayout: SwipeRefreshLayout? = null,
    filterEdit: EditText? = null,
    private val clientEventHandler: ClientEventHandler? = null
): BaseAdapter() {
    /**
     * Passes the activity as both the Context and the ErrorHandler.
     */
    constructor(
        activity: ApplicationActivity,
        eventList: ListView? = null,
        swipeLayout: SwipeRefreshLayout? = null,
        filterEdit: EditText? = null,
        clientEventHandler: ClientEventHandler? = null
    ): this(activity, activity, eventList, swipeLayout, filterEdit, clientEventHandler)

    /**
     * Replaced by filter() on each notifyDataSetChanged; getCount, getItem and getView read this
     * list.
     */
    var events: List<Event> = ArrayList()
        get
        set
    var defaultPhoto: Bitmap? = null
        get
        set(value) {field = value}
    var loading = false
    /**
     * When null there is no cap on the number of rows.
     */
    var limit: Int? = null

    fun setLimit(l: Int): EventAdapter = apply { limit = l }

    // filtering variables.
    internal var filterText: String? = null
        get

    init {
        val dmpIcons = ResourcesCompat.getFont(context, R.font.dmpicons)

        // Draws the history glyph from the icon font once, as the photo passed to every row.
        defaultPhoto = ViewHelper.drawText(
                context,
                context.getString(R.string.dmpicon_history),
                30,
                Colors.get(R.color.high_contrast_text),
                false,
                false,
                dmpIcons
        )

        eventList?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                this@EventAdapter.onScroll(handler, firstVisibleItem, visibleItemCount, totalItemCount)
            }
        })

        // Each finished edit calls setFilter, so the list is refiltered as the user types.
        filterEdit?.hintResource = R.string.search_history
        filterEdit?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) { setFilter(s.toString()) }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        swipeLayout?.setOnRefreshListener {
            onRefresh(handler)
        }
    }

    fun setFilter(s: String) {
        filterText = s
        notifyDataSetChanged()
    }

    /**
     * With limit 50 and 120 events this gives 50; with no limit it gives 120.
     */
    override fun getCount() = minOf(limit ?: Int.MAX_VALUE, events.size)

    override fun getItem(index: Int) = events[index]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.partial_event, parent, false)
        val event = getItem(position)
        // The row builder also receives the previous event; the first row gets null.
        val prevEvent = if (position - 1 >= 0) getItem(position - 1) else null

        if (clientEventHandler == null) {
            ViewBuilder.eventRow(event, prevEvent, view, defaultPhoto)
        } else {
            ViewBuilder.eventRow(event, prevEvent, view, defaultPhoto, clientEventHandler)
        }

        return view
    }

    protected open fun filter(): List<Event> {
        // Always starts from a fresh copy of EventManager.events, dropping entries whose message
        // is null or the text "null".
        events = ArrayList(EventManager.events).filter { it?.message != null && it.message != "null" }

        if (filterText == null) {
            return events
        }

        // Splits on runs of whitespace and drops trailing empty terms, so "door  open" gives
        // ["door", "open"]; an event is kept only if it matches every term.
        val splitFilterText = Arrays.asList(*filterText!!.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        events = ArrayList(events.filter { event ->
            splitFilterText.all {
                event.match(it)
            }
        })

        return events
    }

    override fun notifyDataSetChanged() {
        // filter() runs before the base call so the list view reads the updated events.
        filter()
        super.notifyDataSetChanged()
    }

    // once the user is 80% through the loaded events, fetch some more.
    open fun doLoadMore(firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int): Boolean {
        // With firstVisibleItem 70, visibleItemCount 10 and totalItemCount 100, 80 >= 80 is true.
        val doLoad = firstVisibleItem + visibleItemCount >= totalItemCount * 0.8
        // While a filter is active, more is loaded only if EventManager holds fewer than
        // FILTERED_LIMIT events.
        val canLoad = (filterText.isNullOrEmpty()
                || (EventManager.events.count() < EventManager.FILTERED_LIMIT))

        // The loading check stops repeated onScroll callbacks from starting overlapping loads.
        return doLoad && canLoad && !loading && EventManager.moreEvents
    }

    // loads more events when scrolled to bottom.
    open fun onScroll(handler: ErrorHandler, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (doLoadMore(firstVisibleItem, visibleItemCount, totalItemCount)) {
            handler.uiTryTo {
                load {
                    EventManager.fetchOldEvents(ControlSystemsManager.currentSystem?.id)
                }
            }
        }
    }

    // refresh our data when the user swipes down on the list view.
    open fun onRefresh(handler: ErrorHandler) {
        handler.uiTryTo {
            load {
                EventManager.refresh(ControlSystemsManager.currentSystem?.id)
            }
        }
    }

    /**
     * Sets loading and shows the spinner before p runs; the finally block refilters and resets
     * both even if p throws. The list p returns is ignored, because filter() rereads EventManager.
     */
    suspend fun load(p: suspend () -> List<Event>) {
        try {
            loading = true
            swipeLayout?.isRefreshing = true
            p()
        } finally {
            notifyDataSetChanged()
            swipeLayout?.isRefreshing = false
            loading = false
        }
    }
}
