/*
 * Calling an instance passes ScheduleAPI.refreshFavoriteSchedules() output to
 * JobStatusManager.waitOnJob and returns its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ScheduleAPI

internal class FavoriteSchedulesRefreshJob {
    suspend operator fun invoke() = JobStatusManager.waitOnJob(ScheduleAPI.refreshFavoriteSchedules())
}
