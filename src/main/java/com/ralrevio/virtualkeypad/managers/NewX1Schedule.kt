package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI

/** Creates a new X1 schedule. */
internal suspend fun newX1Schedule(panelId: Int) = ScheduleAPI.newSiteSchedule(panelId)
