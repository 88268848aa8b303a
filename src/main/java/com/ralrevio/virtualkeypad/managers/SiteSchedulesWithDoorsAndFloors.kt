package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.OScheduleAPI

/** Loads the site schedules with doors and floors. */
internal suspend inline fun loadSiteSchedulesWithDoorsAndFloors() =
    OScheduleAPI.getSiteSchedulesWithDoorsAndFloors(SiteManager.currentSite?.id ?: 0, SiteManager.currentSite?.customerId ?: 0)
