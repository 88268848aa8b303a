/*
 * Fetches one page of XR schedules, parsing the awaited response as a v2 array.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.XRSchedule

/** Loads XR schedules. */
internal suspend fun fetchXrSchedules(page: Int): List<XRSchedule> = try {
    APIParser.v2ArrayParser.parse(ScheduleAPI.getXRSchedules(page).await(), XRSchedule::class.java)
} catch (e: Exception) {
    // Request and parse failures both surface as the exception APIParser.errorFor builds.
    throw APIParser.errorFor(e)
}
