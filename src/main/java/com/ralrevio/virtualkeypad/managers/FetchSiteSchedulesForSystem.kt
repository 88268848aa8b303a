/*
 * Loads one page of one panel's site schedules and parses the response as a v2 array of
 * SiteSchedule.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule

internal suspend fun fetchSiteSchedulesForSystem(panelId: Int, page: Int) =
    try {
        val body = ScheduleAPI.getSiteSchedulesForSystem(panelId, page).await()
        APIParser.v2ArrayParser.parse(body, SiteSchedule::class.java)
    } catch (e: Exception) {
        throw APIParser.errorFor(e)
    }
