/*
 * Sends alarm cancel or verify requests through AlarmAPI and suspends on
 * JobStatusManager.waitOnJob with the returned job; also holds shared string key constants.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.AlarmAPI

object AlarmManager {
    const val BURG_NAME = "burgName"
    const val BURG_ACCOUNT = "burgAccount"
    const val BURG_MSG = "burgMessage"
    const val RECEIVED_ALARM_WHILE_RUNNING = "receivedAlarmWhileRunning"

    /**
     * Each call makes a new request first, then waits on that same job.
     */
    suspend fun cancelAlarm() {
        val job = AlarmAPI.cancelAlarm()
        JobStatusManager.waitOnJob(job)
    }

    suspend fun verifyAlarm() {
        val job = AlarmAPI.verifyAlarm()
        JobStatusManager.waitOnJob(job)
    }
}
