/*
 * Passes the arming-schedule request straight to ScheduleAPI, without parsing or error mapping.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI

internal suspend fun fetchArmingSchedules() = ScheduleAPI.armingSchedules()
