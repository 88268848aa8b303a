/*
 * Fetches, creates, shows, updates and deletes event notification details for control panels
 * through EventNotificationDetailsAPI. Responses are parsed into EventNotificationDetail objects
 * by APIParser, and any exception is rethrown as APIParser.errorFor(e). Lists are loaded page by
 * page with Pager, keyed on id. getAll merges several panels into one id-ordered set and caches it
 * in eventNotificationDetails, which is emptied whenever ControlSystemsManager reports a change.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.api.EventNotificationDetailsAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.models.EventNotificationDetail
import java.util.concurrent.ConcurrentSkipListSet

object EventNotificationDetailsManager {
    /**
     * Holds only the last getAll result; get, create, update and destroy never change it.
     */
    var eventNotificationDetails: Collection<EventNotificationDetail> = setOf()

    init {
        // The listener is registered the first time the object is used, so changes before that
        // point clear nothing.
        ControlSystemsManager.onChange { _, _ -> eventNotificationDetails = listOf() }
    }

    suspend fun getAll(panelIds: Collection<Int>?): Collection<EventNotificationDetail> {
        if (panelIds.isNullOrEmpty()) {
            return emptyList()
        }
        val jobs = ArrayList<suspend () -> Unit>()
        // The set is ordered and deduplicated by id alone, so if panels 1 and 2 both return id 5,
        // only the first one added stays.
        val collectedResults = ConcurrentSkipListSet<EventNotificationDetail>(Comparator { a, b -> a.id.compareTo(b.id) })

        // Panels are loaded one after another. If any panel throws, getAll stops and the cache
        // keeps its old value.
        panelIds.forEach { panelId ->
            val pager = Pager<EventNotificationDetail>(
                    fetcher = {
                        val deferred = EventNotificationDetailsAPI.get(it, panelId)
                        val parser = APIParser.v2ArrayParser
                        try {
                            parser.parse(deferred.await(), EventNotificationDetail::class.java)
                        } catch (e: Exception) {
                            throw APIParser.errorFor(e)
                        }
                    },
                    keyer = { it.id }
            )
            collectedResults.addAll(pager.loadAll())
        }

        awaitAll(*jobs.toTypedArray())

        // The cache points at the same set that is returned, not a copy.
        this.eventNotificationDetails = collectedResults

        return collectedResults
    }

    suspend fun get(panelId: Int?): List<EventNotificationDetail> {
        if (panelId == null) {
            return listOf()
        }

        val pager = Pager<EventNotificationDetail>(
                fetcher = {
                    val deferred = EventNotificationDetailsAPI.get(it, panelId)
                    val parser = APIParser.v2ArrayParser
                    try {
                        parser.parse(deferred.await(), EventNotificationDetail::class.java)
                    } catch (e: Exception) {
                        throw APIParser.errorFor(e)
                    }
                },
                keyer = { it.id }
        )

        return pager.loadAll()
    }

    /**
     * The result is parsed into a new instance from the no-argument constructor, not into
     * eventNotifDetail. The return null leaves create itself, not just run.
     */
    suspend fun create(panelId: Int?, eventNotifDetail: EventNotificationDetail): EventNotificationDetail? = run {
        if (panelId == null) {
            return null
        }

        val parser = APIParser.namedSingletonParser
        try {
            parser.parse(
                    EventNotificationDetailsAPI.create(panelId, eventNotifDetail.jsonify()).await(),
                    EventNotificationDetail::class.java.newInstance()
            )
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun show(panelId: Int?, id: Int): EventNotificationDetail? {
        if (panelId == null) {
            return null
        }

        val parser = APIParser.namedSingletonParser
        try {
            return parser.parse(
                    EventNotificationDetailsAPI.show(panelId, id).await(),
                    EventNotificationDetail::class.java.newInstance()
            )
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    /**
     * The caller's object is returned unchanged, and the server's reply is discarded.
     */
    suspend fun update(panelId: Int?, end: EventNotificationDetail): EventNotificationDetail {
        if (panelId == null) {
            return end
        }

        APIParser.parse { EventNotificationDetailsAPI.update(panelId, end.id, end.jsonify()) }

        return end
    }

    /**
     * Returns nothing and leaves eventNotificationDetails as it was after a deletion.
     */
    suspend fun destroy(panelId: Int?, id: Int) {
        if (panelId == null) {
            return
        }

        // Any failure here is passed on to the caller.
        APIParser.parse { EventNotificationDetailsAPI.destroy(panelId, id) }
    }
}
