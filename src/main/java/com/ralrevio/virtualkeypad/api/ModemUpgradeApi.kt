/*
 * Wraps the scheduled modem-upgrade endpoints on the dealer service. They cover reading the
 * required upgrade for an id, listing available days, listing the time slots for a given date and
 * posting a chosen schedule. The date string is passed unchanged as the Date query parameter.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

object ModemUpgradeApi: DealerAPI() {
    suspend fun fetchScheduled(id: Int): Deferred<APIResponse> {
        val path = "/api/v1/ModemScheduledUpgrades/ShowRequired/$id"
        return get(path, mutableMapOf())
    }

    suspend fun getAvaileDays(): Deferred<APIResponse> {
        val path = "/api/v1/ModemScheduledUpgrades/AvailableDays"
        return get(path, mutableMapOf())
    }

    suspend fun getTimeSlots(date: String): Deferred<APIResponse> {
        val path = "/api/v1/ModemScheduledUpgrades/TimeSlots"
        val params: MutableMap<String, Any> = mutableMapOf("Date" to date)
        return get(path, params)
    }

    suspend fun makeSchedule(json: JSONObject): Deferred<APIResponse> {
        val path = "/api/v1/ModemScheduledUpgrades/Schedule"
        return post(path, json)
    }
}
