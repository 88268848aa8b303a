/*
 * Loads one page of linked time schedules and parses the response body as a v2 array.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.siteModels.LinkedTimeSchedule

internal suspend fun fetchLinkedSchedulesPage(page: Int) =
    try {
        val body = ScheduleAPI.getLinkedSchedules(page).await()
        APIParser.v2ArrayParser.parse(body, LinkedTimeSchedule::class.java)
    } catch (e: Exception) {
        throw APIParser.errorFor(e)
    }
