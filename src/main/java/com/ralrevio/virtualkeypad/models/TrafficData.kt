/*
 * Sums traffic readings per calendar day into a sorted map and records the newest report time for
 * date-range queries.
 */
package com.ralrevio.virtualkeypad.models

import java.util.NavigableMap
import java.util.concurrent.ConcurrentSkipListMap

import org.joda.time.DateTime
import org.joda.time.LocalDate

class TrafficData(counts: Collection<TrafficCount>) {
    var lastUpdated: DateTime? = null
    var dailyTraffic: NavigableMap<LocalDate, Int> = ConcurrentSkipListMap()

    init {
        for (count in counts) {
            val day = count.reportedAt.toLocalDate()
            // Readings on the same local date add up, so 3 and 4 give 7; with no readings the map
            // stays empty and lastUpdated stays null.
            val total = (dailyTraffic[day] ?: 0) + count.count
            dailyTraffic[day] = total
            val updated = lastUpdated
            if (updated == null || updated.isBefore(count.reportedAt)) {
                lastUpdated = count.reportedAt
            }
        }
    }

    fun getDateRange(start: LocalDate, end: LocalDate): NavigableMap<LocalDate, Int> {
        // Start is included and end excluded; the result is a view over dailyTraffic.
        return dailyTraffic.tailMap(start, true).headMap(end, false)
    }
}
