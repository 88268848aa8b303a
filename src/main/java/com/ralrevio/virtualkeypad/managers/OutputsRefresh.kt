package com.ralrevio.virtualkeypad.managers

/**
 * Suspends until ScheduleManager.refreshOutputs returns and holds no state of its own.
 */
internal class ScheduleManagerRefresh4 {
    suspend operator fun invoke() = ScheduleManager.refreshOutputs()
}
