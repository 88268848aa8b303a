package com.nortafen.sdk.service

import com.nortafen.sdk.common.compatibility.ScheduleParams
import com.nortafen.sdk.common.compatibility.model.DeviceCompatibilityInfo
import com.nortafen.sdk.common.compatibility.model.DeviceModel
import com.nortafen.sdk.common.compatibility.usecase.ClearCompatibilityUseCase
import com.nortafen.sdk.common.compatibility.usecase.GetDeviceCompatibilityInfoUseCase
import com.nortafen.sdk.common.compatibility.usecase.OverrideCompatibilityUseCase
import com.nortafen.sdk.common.compatibility.usecase.ScheduleCompatibilityUpdatesUseCase
import com.nortafen.sdk.common.compatibility.usecase.UpdateDeviceCompatibilityUseCase
import com.nortafen.sdk.common.sync.ClearableDataStore
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient
import com.nortafen.sdk.support.logging.Unilog

import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.time.Duration

import javax.inject.Inject

class CompatibilityService @Inject constructor(
    private val deviceModel: DeviceModel,
    private val getDeviceCompatibilityInfoUseCase: GetDeviceCompatibilityInfoUseCase,
    private val overrideCompatibilityUseCase: OverrideCompatibilityUseCase,
    private val updateDeviceCompatibilityUseCase: UpdateDeviceCompatibilityUseCase,
    private val scheduleCompatibilityUpdatesUseCase: ScheduleCompatibilityUpdatesUseCase,
    private val clearCompatibilityUseCase: ClearCompatibilityUseCase,
    private val overrideDataStore: ClearableDataStore<Boolean>,
    bluetoothServiceClient: IBluetoothServiceClient
) {
    /**
     * The cancel and schedule steps are deferred to subscription, so nothing changes until the
     * returned Completable is subscribed.
     */
    private fun startScheduling(skipInitialDelay: Boolean, intervalMs: Long): Completable =
        Completable
            .create { emitter ->
                val scheduleParams =
                    ScheduleParams(
                        ScheduleParams.IntervalType.PERIODIC,
                        !skipInitialDelay,
                        Duration.ofMillis(intervalMs)
                    )

                // Any existing schedule is cancelled first, so a repeated enable does not leave
                // the previous schedule running alongside this one.
                scheduleCompatibilityUpdatesUseCase.cancel()
                scheduleCompatibilityUpdatesUseCase.schedule(scheduleParams)
                Unilog.i("Compatibility scheduling has been enabled")
                emitter.onComplete()
            }

    private fun completableSchedulers() =
        CompletableTransformer {
            // Use-case and data store work runs on the io scheduler; completion and errors are
            // delivered on the Android main thread.
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }

    private fun <T> singleSchedulers() =
        SingleTransformer<T, T> {
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }

    init {
        // Push the current compatibility data to the bluetooth service; failures are only logged
        try {
            // Subscribes right away, and the returned Disposable is not kept. The catch only sees
            // errors thrown while subscribing. Later failures reach onError, and updateDeviceInfo
            // runs on the main thread.
            getDeviceCompatibilityInfo()
                .subscribeBy(
                    onError = { Unilog.e(it) },
                    onSuccess = {
                        bluetoothServiceClient.updateDeviceInfo(it)
                    }
                )
            Unilog.v("Updating bluetooth service with device compatibility data")
        } catch (e: Throwable) {
            Unilog.e(e)
        }
    }

    /**
     * Disables scheduling of compatibility updates.
     * */
    fun disableScheduling() {
        // Runs synchronously on the caller's thread, unlike the Rx-based methods.
        scheduleCompatibilityUpdatesUseCase.cancel()
        Unilog.i("Compatibility scheduling has been disabled")
    }

    /**
     * Enables scheduling of device compatibility updates with the provided parameters.
     *  Note: The override mode must be disabled to enable scheduling for this device
     * @param skipInitialDelay If true, an initial update will be loaded immediately.
     * @param intervalMs The minimum time between compatibility update checks, in milliseconds.
     *  Defaults to 24 hours.
     * */
    @JvmOverloads
    fun enableScheduling(
        skipInitialDelay: Boolean = true,
        intervalMs: Long = Duration.ofDays(1).toMillis()
    ): Completable =
        isOverrideEnabledSingle()
            .flatMapCompletable { override ->
                if (override) {
                    // Emitted as an error signal rather than thrown, so subscribers receive it
                    // through onError.
                    val exception = IllegalStateException(
                        "You must reset the override to re-enable scheduling"
                    )
                    Unilog.e(exception)
                    Completable.error(exception)
                } else {
                    startScheduling(skipInitialDelay, intervalMs)
                }
            }.compose(completableSchedulers())

    /**
     * Retrieves object with all sensor's compatibility information
     */
    fun getDeviceCompatibilityInfo(): Single<DeviceCompatibilityInfo> =
        getDeviceCompatibilityInfoUseCase
            .getDeviceCompatibilityInfo(deviceModel)
            .compose(singleSchedulers())

    /**
     * Emits whether the compatibility override is enabled; false if nothing has been stored.
     */
    fun isOverrideEnabledSingle(): Single<Boolean> =
        overrideDataStore
            .get()
            .defaultIfEmpty(false)
            .toSingle()
            .compose(singleSchedulers())

    /**
     * Overwrites the cache with the provided sensor compatibility information and enables the
     *  override. This can only be undone by a reset.
     *  <p>
     *  Note: Scheduling is also disabled
     * */
    fun overrideDeviceCompatibility(deviceCompatibilityInfo: DeviceCompatibilityInfo): Completable =
        overrideCompatibilityUseCase
            .overrideCompatibility(deviceModel, deviceCompatibilityInfo)
            .andThen(overrideDataStore.store(true))
            .compose(completableSchedulers())
            .doOnComplete {
                Unilog.i("Compatibility has been overwritten")
                // Runs only after both the override and the stored flag succeed, on the main
                // thread. A failed write leaves scheduling untouched.
                disableScheduling()
            }

    /**
     * Resets overridden data to reflect default values and disable override.
     */
    fun reset(): Completable =
        clearCompatibilityUseCase
            .clearCompatibility()
            .andThen(
                Completable.create {
                    // Wrapped in create so the flag is cleared only after clearCompatibility
                    // completes, and only on subscription.
                    overrideDataStore.clear()
                    it.onComplete()
                }
            ).doOnComplete { Unilog.i("Compatibility has been reset") }
            .compose(completableSchedulers())

    /**
     * Updates the device compatibility information.
     *
     *  You must reset the override to update compatibility.
     */
    fun updateDeviceCompatibility(): Completable =
        isOverrideEnabledSingle()
            .flatMapCompletable { override ->
                if (override) {
                    val exception =
                        IllegalStateException(
                            "You must reset the override to update compatibility"
                        )
                    Unilog.e(exception)
                    Completable.error(exception)
                } else {
                    // Reached only when no override is stored, so overridden data is never
                    // replaced by an update.
                    updateDeviceCompatibilityUseCase
                        .updateDeviceCompatibility(deviceModel)
                }
            }.compose(completableSchedulers())
}
