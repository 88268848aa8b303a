/*
 * A WorkerFactory that builds CompatibilityUpdateWorker with the device model and use case it
 * received by injection. WorkManager passes it a worker class name. The factory returns a worker
 * when the name matches and returns null otherwise, which leaves that class to other factories or
 * to WorkManager's default creation.
 */
package com.nortafen.sdk.common.compatibility.scheduling

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

import com.nortafen.sdk.common.compatibility.model.DeviceModel
import com.nortafen.sdk.common.compatibility.usecase.UpdateDeviceCompatibilityUseCase

import javax.inject.Inject

internal class SchedulerWorkerFactory @Inject constructor(
    private val deviceModel: DeviceModel,
    private val updateDeviceCompatibilityUseCase: UpdateDeviceCompatibilityUseCase
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        val workerHandlesWorker = try {
            // The check is true when the named class is CompatibilityUpdateWorker or any
            // superclass or interface of it. For example, a name of androidx.work.ListenableWorker
            // also yields a CompatibilityUpdateWorker.
            Class.forName(workerClassName).isAssignableFrom(CompatibilityUpdateWorker::class.java)
        } catch (e: Throwable) {
            // If the name cannot be loaded or checked, this factory declines the class.
            false
        }
        return if (workerHandlesWorker) {
            CompatibilityUpdateWorker(
                appContext,
                workerParameters,
                deviceModel,
                updateDeviceCompatibilityUseCase
            )
        } else {
            // Null declines the class instead of throwing, so another factory can handle it.
            null
        }
    }
}
