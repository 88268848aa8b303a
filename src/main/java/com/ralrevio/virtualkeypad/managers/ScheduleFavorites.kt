package com.ralrevio.virtualkeypad.managers

/** Loads favorite schedules. */
internal suspend fun loadFavorites() = ScheduleManager.getFavorites()
