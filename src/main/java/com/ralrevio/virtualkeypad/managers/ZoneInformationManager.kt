/*
 * Caches zone information fetched from the API and sends zone edits through background jobs. Both
 * get variants page through every zone with Pager, keyed on zone number. setZones then replaces
 * the shared zones list and derives the traffic and chime subsets from it. The panel variant also
 * records its result in zoneMap. Mutations wait on JobStatusManager before returning, and update
 * and refresh reload the cache afterwards. A change reported by ControlSystemsManager clears the
 * three cached lists but leaves zoneMap as it is.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.api.ZoneInformationAPI
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.models.TrafficData
import com.ralrevio.virtualkeypad.models.ZoneInformation
import com.ralrevio.virtualkeypad.models.siteModels.Site
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONException

object ZoneInformationManager {
    var zones: List<ZoneInformation>? = null
    var trafficZones: List<ZoneInformation>? = null
    var chimeZones: List<ZoneInformation> = emptyList()
    /**
     * Keyed by panel id; get(panelId) overwrites the entry for that panel on each load.
     */
    var zoneMap: MutableMap<Int, Collection<ZoneInformation>> = mutableMapOf()

    init {
        ControlSystemsManager.onChange({ _, _ ->
            zones = null
            trafficZones = null
            chimeZones = emptyList()
        })
    }

    private fun setZones(newZones: Collection<ZoneInformation>, panelId: Int? = null) {
        if (panelId != null) {
            zoneMap.put(panelId, newZones)
        }

        // The copy detaches zones from the caller's collection, and both filters read this one
        // snapshot. Example: zone 1 EX, zone 2 NT with traffic enabled, zone 3 of another type
        // gives trafficZones [2] and chimeZones [1, 2].
        val list = ArrayList(newZones)
        zones = list

        trafficZones = list.filter { it.trafficEnabled }

        chimeZones = list.filter {
            it.zoneType == ZoneInformation.Type.EX ||
            it.zoneType == ZoneInformation.Type.NT
        }
    }

    suspend fun newTemplate(): ZoneInformation {
        val promise = ZoneInformationAPI.new()
        return try {
            APIParser.namedSingletonParser.parse(
                promise.await(),
                ZoneInformation::class.java.newInstance()
            )
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun newSiteTemplate(panelId: Int?): ZoneInformation {
        // A null panel id is sent as 0.
        val promise = ZoneInformationAPI.new(panelId ?: 0)
        return try {
            APIParser.namedSingletonParser.parse(
                promise.await(),
                ZoneInformation::class.java.newInstance()
            )
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun create(panelId: Int?, zone: ZoneInformation) {
        // With no panel id, create sends no request and returns normally.
        if (panelId == null) return
        JobStatusManager.waitOnJob(ZoneInformationAPI.create(panelId, zone.jsonify()))
    }

    suspend fun get(): List<ZoneInformation> {
        val zones = Pager(
            { page ->
                try {
                    APIParser.v2ArrayParser.parse(
                        ZoneInformationAPI.get(page).await(),
                        ZoneInformation::class.java
                    )
                } catch (ex: Exception) {
                    throw APIParser.errorFor(ex)
                }
            },
            { it.number }
        ).loadAll()

        // This variant refreshes the shared lists but adds nothing to zoneMap.
        setZones(zones)

        return zones
    }

    suspend fun get(panelId: Int?): List<ZoneInformation> {
        if (panelId == null) return listOf()
        val zones = Pager(
            { page ->
                try {
                    APIParser.v2ArrayParser.parse(
                        ZoneInformationAPI.get(panelId, page).await(),
                        ZoneInformation::class.java
                    )
                } catch (ex: Exception) {
                    throw APIParser.errorFor(ex)
                }
            },
            { it.number }
        ).loadAll()

        setZones(zones, panelId)

        return zones
    }

    suspend fun getTrafficCounts(): Map<Int, TrafficData> {
        // Zones are fetched only when the cache is empty, for example after a control-system
        // change nulled it. The !! below relies on setZones having assigned trafficZones alongside
        // zones.
        if (zones == null) {
            zones = get()
        }
        // Load the counts of all traffic-enabled zones in parallel
        trafficZones!!.let { trafficZones ->
            val jobs = trafficZones.map { information ->
                GlobalScope.async(Dispatchers.Main) {
                    // Each job's return value is discarded. The map returned is
                    // TrafficCountManager.counts, read only after awaitAll.
                    TrafficCountManager.get(information.number)
                }
            }

            jobs.awaitAll()
        }

        return TrafficCountManager.counts
    }

    suspend fun refresh(): List<ZoneInformation> {
        JobStatusManager.waitOnJob(ZoneInformationAPI.refresh())
        return get()
    }

    suspend fun bypass(id: Int) {
        JobStatusManager.waitOnJob(ZoneInformationAPI.bypass(id))
    }

    suspend fun unbypass(id: Int) {
        JobStatusManager.waitOnJob(ZoneInformationAPI.unbypass(id))
    }

    suspend fun update(id: Int, zone: ZoneInformation) {
        val json = try {
            zone.jsonify()
        } catch (ex: JSONException) {
            // Only serialization failures become this update-specific ParseError; errors from the
            // job itself propagate unchanged.
            throw ParseError(R.string.error_updating_zone, ex)
        }
        // After the job finishes, every zone is reloaded so the cache shows the edit.
        // updateSiteZone and deleteSiteZone do not reload.
        JobStatusManager.waitOnJob(ZoneInformationAPI.update(id, json))
        get()
    }

    suspend fun updateSiteZone(panelId: Int, zone: ZoneInformation) {
        JobStatusManager.waitOnJob(
            ZoneInformationAPI.update(panelId, zone.number, zone.jsonify())
        )
    }

    suspend fun deleteSiteZone(panelId: Int, zone: ZoneInformation) {
        JobStatusManager.waitOnJob(
            ZoneInformationAPI.delete(panelId, zone.number)
        )
    }

    suspend fun getSite(site: Site?): Map<Int, Collection<ZoneInformation>> {
        if (site == null) return mapOf()

        // Systems load one after another. Each call also overwrites the shared zones list, so
        // after the loop it holds the last system's zones. The returned zoneMap is the same
        // mutable map and still holds entries for panels loaded earlier.
        site.systems.forEach { (id, _) ->
            get(id)
        }

        return zoneMap
    }
}
