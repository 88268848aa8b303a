/*
 * Creates a site schedule on the server, then suspends in JobStatusManager.waitOnJob on the job
 * that call returns.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI
import com.ralrevio.virtualkeypad.models.siteModels.SiteSchedule
import org.json.JSONObject

/**
 * Only panelId is read from schedule, and the request body comes from json.
 */
internal suspend fun createSiteScheduleAndWait(json: JSONObject, schedule: SiteSchedule) =
    JobStatusManager.waitOnJob(ScheduleAPI.createSiteSchedule(json, schedule.panelId))
