/*
 * Requests the current site's schedules, or uses site id 0 when no site is set.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.OScheduleAPI

internal suspend fun loadSiteSchedules() = OScheduleAPI.getSiteSchedules(SiteManager.currentSite?.id ?: 0)
