/*
 * Keeps one shared sorted set of events for the current control system or site. It pages older
 * events in from EventAPI and pulls newer ones until the server returns an empty page. The panel
 * and site paths both add into the same set, and a control-system change empties it, resets
 * moreEvents and drops the cached client-event lookups. The panel paths also push the whole set to
 * WidgetManager after each load.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.EventAPI
import com.ralrevio.virtualkeypad.api.LocalError
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.models.Model
import kotlinx.coroutines.Deferred
import com.ralrevio.virtualkeypad.models.ClientEvent
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.models.siteModels.Site
import com.ralrevio.virtualkeypad.models.siteModels.SiteEvent

import java.util.Collections
import java.util.SortedSet
import java.util.TreeSet

import org.joda.time.DateTime

object EventManager {
    /**
     * Keyed by (systemId, eventId), each lookup resolves to true when the API returns no client
     * event or throws MissingError, and to false when one exists.
     */
    val clientEventPromises = Polyssory<Pair<Int, Long>, Boolean> { (systemId, eventId) ->
        try {
            EventAPI.getClientEvent(systemId, eventId).value<ClientEvent>().firstOrNull() == null
        } catch (e: MissingError) {
            // no client event on record
            true
        }
    }
    val siteClientEventPromises = Polyssory<Pair<Int, Long>, Boolean> { (siteId, eventId) ->
        try {
            EventAPI.getSiteClientEvent(siteId, eventId).value<ClientEvent>().firstOrNull() == null
        } catch (e: MissingError) {
            // no client event on record
            true
        }
    }
    private var CACHE_LIMIT = 15000
    var FETCH_LIMIT = 100
        private set
    var FILTERED_LIMIT = 1000
        private set
    /**
     * The code treats first() as the newest event and last() as the oldest. Events that compare
     * equal under their ordering are kept only once.
     */
    var events: SortedSet<Event> = Collections.synchronizedSortedSet(TreeSet<Event>())
    var moreEvents = true

    init {
        // Clears the loaded events and re-enables paging so that data from the previous system is
        // not mixed in.
        ControlSystemsManager.onChange { _, _ ->
            // Clear list of events!
            events.clear()
            moreEvents = true
            EventManager.clearEvents()
        }
    }


    fun eventsEnabled(controlSystem: ControlSystem? = ControlSystemsManager.currentSystem) =
        controlSystem?.capabilities?.pushNotificationsSupported == true

    /**
     * When moreEvents is false this throws LocalError, while fetchOldSiteEvents returns the loaded
     * set instead.
     */
    suspend fun fetchOldEvents(panelId: Int?, pageSize: Int = FETCH_LIMIT): List<Event> {
        if (panelId == null) return emptyList()
        if (!moreEvents) throw LocalError(R.string.no_more_events)
        // An empty set always loads FETCH_LIMIT first, whatever pageSize is. With pageSize 50 and
        // an empty set, 100 are asked for, so a reply of 80 ends paging.
        val requested = if (events.isNotEmpty()) pageSize else FETCH_LIMIT
        val c = if (events.isNotEmpty()) {
            EventAPI.getOldEvents(panelId, events.last().dateTime.toString(), pageSize).value<Event>()
        } else {
            EventAPI.get(panelId, 0, FETCH_LIMIT).value<Event>()
        }
        events.addAll(c)
        // once too many events are loaded stop loading old ones
        if (events.size >= CACHE_LIMIT || c.size < requested) {
            moreEvents = false
        }
        WidgetManager.setWidgetEvents(panelId, events)
        return c
    }

    suspend fun refresh(panelId: Int?): List<Event> {
        if (panelId == null) return emptyList()
        // With nothing loaded yet, refreshing means loading the first page.
        if (events.isEmpty()) return fetchOldEvents(panelId)
        return getNewEvents(panelId, events.first().dateTime, mutableListOf())
    }

    /**
     * Each call asks for up to FETCH_LIMIT events newer than newEvents.last(), and events are only
     * added once a call returns empty. A failure part way therefore leaves events unchanged.
     * Because events does not grow during the recursion, the limit check only trips if the set was
     * already full on entry.
     */
    private tailrec suspend fun getNewEvents(
        panelId: Int,
        newestDate: DateTime,
        newEvents: MutableList<Event>
    ): List<Event> {
        if (events.size >= CACHE_LIMIT) throw LocalError(R.string.event_limit_reached)
        val data = EventAPI.getNewEvents(panelId, newestDate.toString(), FETCH_LIMIT).value<Event>()
        newEvents.addAll(data)
        return if (data.isNotEmpty()) {
            getNewEvents(panelId, newEvents.last().dateTime, newEvents)
        } else {
            events.addAll(newEvents)
            WidgetManager.setWidgetEvents(panelId, events)
            newEvents
        }
    }

    //can throw
    suspend fun doShowClientEvent(panelId: Int, eventId: Long) = clientEventPromises.get(Pair(panelId, eventId))
    /**
     * A null site resolves to true without any lookup.
     */
    suspend fun doShowClientEvent(site: Site?, eventId: Long) = if (site != null) {
        siteClientEventPromises.get(Pair(site.id, eventId))
    } else true

    /**
     * Later doShowClientEvent calls then query the API again instead of reusing earlier results.
     */
    fun clearEvents() {
        clientEventPromises.clear()
        siteClientEventPromises.clear()
    }

    suspend fun fetchOldSiteEvents(
        siteId: Int? = SiteManager.currentSite?.id,
        pageSize: Int = FETCH_LIMIT,
        panelIds: List<Int>? = null,
        siteDoorNumbers: List<Int>? = null
    ): List<Event> {
        if (siteId == null) return emptyList()
        // When paging has ended, this returns the whole loaded set rather than an empty page.
        if (!moreEvents) return events.toList()
        val requested = if (events.isNotEmpty()) pageSize else FETCH_LIMIT
        val c = if (events.isNotEmpty()) {
            EventAPI.getOldSiteEvents(siteId, events.last().dateTime.toString(), pageSize, panelIds, siteDoorNumbers).value<SiteEvent>()
        } else {
            // Unlike the panel path, site loads do not update WidgetManager.
            EventAPI.getSite(siteId, 0, FETCH_LIMIT, panelIds, siteDoorNumbers).value<SiteEvent>()
        }
        events.addAll(c)
        // once too many events are loaded stop loading old ones
        if (events.size >= CACHE_LIMIT || c.size < requested) {
            moreEvents = false
        }
        return c
    }

    private suspend fun getNewSiteEvents(
        siteId: Int?,
        dateTime: DateTime,
        newEvents: MutableList<SiteEvent>,
        panelIds: List<Int>? = null,
        siteDoorNumbers: List<Int>? = null
    ): List<SiteEvent> {
        // Reports the gathered SiteEvents back to refreshSite only after the server returns an
        // empty page.
        if (siteId == null) return mutableListOf()
        if (events.size >= CACHE_LIMIT) throw LocalError(R.string.event_limit_reached)
        val data = EventAPI.getNewSiteEvents(siteId, dateTime.toString(), FETCH_LIMIT, panelIds, siteDoorNumbers).value<SiteEvent>()
        newEvents.addAll(data)
        return if (data.isNotEmpty()) {
            getNewSiteEvents(siteId, newEvents.last().dateTime, newEvents, panelIds, siteDoorNumbers)
        } else {
            events.addAll(newEvents)
            newEvents
        }
    }

    @JvmOverloads
    suspend fun refreshSite(
        siteId: Int? = SiteManager.currentSite?.id,
        panelIds: List<Int>? = null,
        siteDoorNumbers: List<Int>? = null
    ): List<SiteEvent> {
        if (siteId == null) return emptyList()
        // With no events loaded, the start time falls back to the current time, so only events
        // after now are requested.
        return getNewSiteEvents(siteId, (events.firstOrNull() as SiteEvent?)?.dateTime ?: DateTime(), mutableListOf(), panelIds, siteDoorNumbers)
    }
}

/**
 * Reads the OData "value" array of the response (every failure mapped through APIParser.errorFor).
 */
private suspend inline fun <reified T : Model> Deferred<APIResponse>.value(): List<T> =
    APIParser.parse(this, APIParser.valueArrayParser, T::class.java)
