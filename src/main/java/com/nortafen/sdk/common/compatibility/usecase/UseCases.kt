/*
 * Declares five separate contracts around a phone model's compatibility info: fetching it,
 * refreshing it, overriding it with given info, clearing everything, and starting or stopping
 * periodic updates. Fetching returns a Single with the info; the write-side calls return a
 * Completable that carries only completion or an error.
 */
package com.nortafen.sdk.common.compatibility.usecase

import com.nortafen.sdk.common.compatibility.ScheduleParams
import com.nortafen.sdk.common.compatibility.model.DeviceCompatibilityInfo
import com.nortafen.sdk.common.compatibility.model.DeviceModel
import io.reactivex.Completable
import io.reactivex.Single

interface GetDeviceCompatibilityInfoUseCase {
    fun getDeviceCompatibilityInfo(deviceModel: DeviceModel): Single<DeviceCompatibilityInfo>
}

interface UpdateDeviceCompatibilityUseCase {
    fun updateDeviceCompatibility(deviceModel: DeviceModel): Completable
}

interface OverrideCompatibilityUseCase {
    fun overrideCompatibility(deviceModel: DeviceModel, compatibilityInfo: DeviceCompatibilityInfo): Completable
}

interface ClearCompatibilityUseCase {
    fun clearCompatibility(): Completable
}

interface ScheduleCompatibilityUpdatesUseCase {
    fun schedule(scheduleParams: ScheduleParams)
    fun cancel()
}
