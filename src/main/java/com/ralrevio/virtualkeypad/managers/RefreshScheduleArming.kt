package com.ralrevio.virtualkeypad.managers

/** Refreshes arming schedules. */
internal suspend fun refreshScheduleArming() = ScheduleManager.refreshArming()
