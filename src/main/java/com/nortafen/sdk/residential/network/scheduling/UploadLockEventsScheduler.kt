/*
 * Turns a lock event into a one-time WorkManager job for UploadLockEventsWorker, as the
 * UploadLockEvents use case. invoke packs the event fields into input Data under the keys the
 * worker reads back. It attaches the injected constraints and a retry backoff, then enqueues the
 * request as unique work, so only one upload job is kept under this name.
 */
package com.nortafen.sdk.residential.network.scheduling

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.nortafen.sdk.residential.usecase.UploadLockEvents
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class UploadLockEventsScheduler @Inject constructor(
        private val workManager: WorkManager,
        private val constraints: Constraints) : UploadLockEvents {

    private companion object {
        /**
         * Tag used to identify upload lock events work.
         *
         * Also used as the unique work name for WorkManager's enqueueUniqueWork(String, ...)
         * function, so a newly queued upload replaces a pending one.
         */
        const val UPLOAD_LOCK_EVENT_TAG = "unikey://upload_lock_event"
    }

    override fun invoke(
            userId: String,
            lockId: UUID,
            lockVersion: String,
            eventCode: Int,
            timestamp: Long,
            timeZoneOffset: Double,
            batteryLevel: Double?) {
        // A null batteryLevel is stored as a null entry, which the worker's type check treats as
        // absent, so no battery event is sent in that case.
        val data = Data.Builder()
                .putAll(mapOf("USER_ID" to userId,
                        "LOCK_ID" to lockId.toString(),
                        "LOCK_VERSION" to lockVersion,
                        "EVENT_CODE" to eventCode,
                        "BATTERY_LEVEL" to batteryLevel,
                        "TIMESTAMP" to timestamp,
                        "TIME_ZONE_OFFSET" to timeZoneOffset)
                )
                .build()

        val workRequest = OneTimeWorkRequest.Builder(UploadLockEventsWorker::class.java)
                .addTag(UPLOAD_LOCK_EVENT_TAG)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        30,
                        TimeUnit.SECONDS
                )
                .build()

        workManager.enqueueUniqueWork(
                UPLOAD_LOCK_EVENT_TAG,
                ExistingWorkPolicy.REPLACE,
                workRequest
        )
    }
}
