package com.ralrevio.virtualkeypad.managers

/** Loads arming schedules. */
internal suspend fun loadArming() = ScheduleManager.getArming()
