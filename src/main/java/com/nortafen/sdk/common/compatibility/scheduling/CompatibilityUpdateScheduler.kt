/*
 * Builds and enqueues a WorkManager request that runs the injected worker class, as periodic or
 * one-shot work depending on ScheduleParams. schedule picks a builder, then applies the injected
 * constraints, the shared tag and an optional initial delay. enqueueRequest first prunes finished
 * work, then records the request id in workSpecId. It enqueues the request as unique work named
 * WORKER_TAG with REPLACE, so a new schedule call supersedes the previous request. cancel removes
 * every request carrying that tag.
 */
package com.nortafen.sdk.common.compatibility.scheduling

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest

import com.nortafen.sdk.common.compatibility.ScheduleParams
import com.nortafen.sdk.common.compatibility.usecase.ScheduleCompatibilityUpdatesUseCase

import java.util.UUID

import javax.inject.Inject

internal class CompatibilityUpdateScheduler @Inject constructor(
    private val workManager: WorkManager,
    private val constraints: Constraints,
    private val workerClass: Class<out ListenableWorker>
) : ScheduleCompatibilityUpdatesUseCase {

    /**
     * Set only inside enqueueRequest, so reading it before the first schedule call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var workSpecId: UUID

    override fun cancel() {
        workManager.cancelAllWorkByTag(WORKER_TAG)
    }

    override fun schedule(scheduleParams: ScheduleParams) {
        val builder: WorkRequest.Builder<*, *> = when (scheduleParams.intervalType) {
            ScheduleParams.IntervalType.PERIODIC -> {
                PeriodicWorkRequest.Builder(workerClass, scheduleParams.duration)
            }
            ScheduleParams.IntervalType.ONE_SHOT -> {
                OneTimeWorkRequest.Builder(workerClass)
            }
        }
        builder.apply {
            setConstraints(constraints)
            addTag(WORKER_TAG)
            // The same duration serves as both period and delay, so a periodic request with a
            // six-hour duration and a delay first runs about six hours after enqueueing.
            if (scheduleParams.hasInitialDelay)
                setInitialDelay(scheduleParams.duration)
        }

        enqueueRequest(builder.build())
    }


    private fun enqueueRequest(request: WorkRequest) {
        workManager.pruneWork()
        workSpecId = request.id
        // A WorkRequest that is neither subclass would match no branch and would be silently not
        // enqueued, though workSpecId would already hold its id.
        when (request) {
            is OneTimeWorkRequest -> {
                workManager.enqueueUniqueWork(
                    WORKER_TAG,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
            }
            is PeriodicWorkRequest -> {
                workManager.enqueueUniquePeriodicWork(
                    WORKER_TAG,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    request
                )
            }
        }
    }

}

/**
 * Used both as the tag that cancel targets and as the unique work name that REPLACE applies to.
 */
const val WORKER_TAG: String = "unikey://compatibility"
