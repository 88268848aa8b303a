/*
 * Performs one compatibility update for the injected device model as an RxWorker. The Completable
 * from the use case becomes Result.success through SuccessCallable when it completes. Any error
 * becomes Result.failure through FailureHandler, so the returned Single never errors. Its
 * constructor takes extra dependencies, so WorkManager's default reflective creation cannot build
 * it and a factory must supply them.
 */
package com.nortafen.sdk.common.compatibility.scheduling

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.RxWorker
import androidx.work.WorkerParameters

import com.nortafen.sdk.common.compatibility.model.DeviceModel
import com.nortafen.sdk.common.compatibility.usecase.UpdateDeviceCompatibilityUseCase

import com.nortafen.sdk.support.logging.Unilog

import io.reactivex.Single
import io.reactivex.functions.Function

import java.util.concurrent.Callable

class CompatibilityUpdateWorker constructor(
    appContext: Context,
    workerParams: WorkerParameters,
    private val deviceModel: DeviceModel,
    private val updateDeviceCompatibilityUseCase: UpdateDeviceCompatibilityUseCase
) : RxWorker(appContext, workerParams) {

    override fun createWork(): Single<Result> {
        return updateDeviceCompatibilityUseCase.updateDeviceCompatibility(deviceModel)
            .toSingle(SuccessCallable)
            .onErrorReturn(FailureHandler)
    }

    private object SuccessCallable : Callable<ListenableWorker.Result> {
        override fun call(): Result {
            Unilog.i("Scheduled compatibility update is successful")
            return Result.success()
        }
    }

    /**
     * Failure rather than retry, so WorkManager does not re-run this attempt with backoff.
     */
    private object FailureHandler : Function<Throwable, Result> {
        override fun apply(it: Throwable): Result {
            Unilog.e(it)
            it.printStackTrace()
            return Result.failure()
        }
    }
}
