package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI

/** Creates a new linked schedule. */
internal suspend fun newLinkedSchedule() = ScheduleAPI.newLinkedSchedule()
