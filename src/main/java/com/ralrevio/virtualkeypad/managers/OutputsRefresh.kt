/*
 * Calling an instance from a coroutine delegates straight to ScheduleManager.refreshOutputs().
 */
package com.ralrevio.virtualkeypad.managers

internal class OutputsRefresh {
    suspend operator fun invoke() = ScheduleManager.refreshOutputs()
}
