/*
 * Calling an instance passes ScheduleAPI.refreshOutputSchedules() output to
 * JobStatusManager.waitOnJob and returns its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI

internal class OutputSchedulesRefreshJob {
    suspend operator fun invoke() = JobStatusManager.waitOnJob(ScheduleAPI.refreshOutputSchedules())
}
