/*
 * Invoking sends the schedule's number, panelId and JSON to ScheduleAPI.updateSiteSchedule, then
 * hands the result to JobStatusManager.waitOnJob.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule
import org.json.JSONObject

internal class SiteScheduleUpdateJob(private val s: SiteSchedule, private val json: JSONObject) {
    suspend operator fun invoke() = JobStatusManager.waitOnJob(ScheduleAPI.updateSiteSchedule(s.number, s.panelId, json))
}
