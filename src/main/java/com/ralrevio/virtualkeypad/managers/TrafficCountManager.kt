/*
 * Fetches a zone's traffic counts from the API over a fixed date window and caches each zone's
 * parsed result in a shared map. The newest update time is derived from all cached zones, and
 * isEnabled reads the current system's service flag.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.TrafficCountAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.TrafficCount
import com.ralrevio.virtualkeypad.models.TrafficData
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object TrafficCountManager {
    /**
     * Keyed by zone; each successful get replaces that zone's entry.
     */
    var counts: MutableMap<Int, TrafficData> = HashMap()

    internal val dateFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

    /**
     * Returns the latest lastUpdated across zones, skipping null ones; it is null when the map is
     * empty or no entry has a date.
     */
    val lastUpdate: DateTime? get() {
        var date: DateTime? = null
        for (data in counts.values) {
            val updated = data.lastUpdated ?: continue

            if (date == null || date.isBefore(updated)) {
                date = updated
            }
        }
        return date
    }

    val isEnabled: Boolean
        get() = ControlSystemsManager.currentSystem?.servicesManager?.trafficCountEnabled ?: false

    suspend fun get(zone: Int): List<TrafficCount> {
        val today = LocalDate.now()
        // The window runs from six months before today to one month after.
        val startDate = today.minusMonths(6)
        val endDate = today.plusMonths(1)

        val startString = startDate.toString(dateFormat)
        val endString = endDate.toString(dateFormat)

        val response = TrafficCountAPI.get(zone, 1, startString, endString)

        val parser = APIParser.v2ArrayParser
        val counts = try {
            parser.parse(response.await(), TrafficCount::class.java)
        } catch (e: Exception) {
            // Parse failures are rethrown, so the cached entry for the zone stays as it was.
            throw APIParser.errorFor(e)
        }

        // The local counts shadows the property, so this is needed to update the cache.
        this.counts[zone] = TrafficData(counts)

        return counts
    }
}
