package com.ralrevio.virtualkeypad.managers

/** Loads output schedules. */
internal suspend fun loadOutputs() = ScheduleManager.getOutputs()
