/*
 * Connects device compatibility data between a device-info lookup, a clearable store and the
 * Bluetooth service client. Each operation converts between DeviceInfoResult, which holds
 * limitations as a list, and DeviceCompatibilityInfo, which holds them as flags. The update,
 * override and clear operations also push the flags to the Bluetooth client and keep the shared
 * static DeviceInfoService.cachedDeviceInfoResult in step with what was applied. Every returned
 * stream subscribes on the io scheduler and delivers on the Android main thread. Nothing runs
 * until the caller subscribes.
 */
package com.nortafen.sdk.common.compatibility

import com.nortafen.sdk.common.compatibility.model.DeviceCompatibilityInfo
import com.nortafen.sdk.common.compatibility.model.DeviceLimitation
import com.nortafen.sdk.common.compatibility.model.DeviceModel
import com.nortafen.sdk.common.compatibility.network.DeviceInfo
import com.nortafen.sdk.common.compatibility.network.DeviceInfoResult
import com.nortafen.sdk.common.compatibility.network.DeviceInfoService
import com.nortafen.sdk.common.compatibility.usecase.ClearCompatibilityUseCase
import com.nortafen.sdk.common.compatibility.usecase.GetDeviceCompatibilityInfoUseCase
import com.nortafen.sdk.common.compatibility.usecase.OverrideCompatibilityUseCase
import com.nortafen.sdk.common.compatibility.usecase.UpdateDeviceCompatibilityUseCase
import com.nortafen.sdk.common.sync.ClearableDataStore
import com.nortafen.sdk.support.bluetooth.service.IBluetoothServiceClient

import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

internal class DeviceCompatibilityService @Inject constructor(
  private val deviceInfoService: DeviceInfoService,
  private val dataStore: ClearableDataStore<DeviceInfoResult>,
  private val bluetoothServiceClient: IBluetoothServiceClient
) : GetDeviceCompatibilityInfoUseCase,
    OverrideCompatibilityUseCase,
    UpdateDeviceCompatibilityUseCase,
    ClearCompatibilityUseCase {
  override fun getDeviceCompatibilityInfo(deviceModel: DeviceModel): Single<DeviceCompatibilityInfo> {
    // This only reads and converts. It does not touch the static cache or the Bluetooth client,
    // and missing info fields fall back to defaults during conversion.
    return deviceInfoService.makeDeviceInfoSingle(deviceModel.name, true)
        .map { it.toCompatibilityInfo() }
        .compose(ioMainSingleTransformer())
  }

  override fun updateDeviceCompatibility(deviceModel: DeviceModel): Completable {
    // The fetched result is cached in the static field before the converted flags reach the
    // Bluetooth client. A failed fetch changes neither.
    return deviceInfoService.fetchDeviceInfo(deviceModel.name)
        .doOnSuccess(CacheResultConsumer)
        .flatMapCompletable { deviceInfoResult ->
          updateDeviceInfoCompletable(deviceInfoResult.toCompatibilityInfo())
        }.compose(ioMainCompletableTransformer())
  }

  override fun overrideCompatibility(deviceModel: DeviceModel, compatibilityInfo: DeviceCompatibilityInfo): Completable {
    // The conversion happens when this method is called, not on subscription, so later changes to
    // the caller's data are not picked up.
    val deviceInfoResult = compatibilityInfo.toDeviceInfoResult(deviceModel.name)
    // mergeWith subscribes to the store write and the Bluetooth update together. The static cache
    // is set only after both complete, so an error from either leaves the previous cached result
    // in place.
    return Single.just(deviceInfoResult)
        .flatMapCompletable { result ->
          dataStore.store(result)
              .mergeWith(updateDeviceInfoCompletable(compatibilityInfo))
              .doOnComplete(CacheResultAction(result))
        }
        .compose(ioMainCompletableTransformer())
  }

  override fun clearCompatibility(): Completable {
    // The static cache and the store are cleared before defaults are pushed, so the Bluetooth
    // client stops using any overridden values.
    return Completable.create {
      DeviceInfoService.cachedDeviceInfoResult = null
      dataStore.clear()
      it.onComplete()
    }.andThen(updateDeviceInfoCompletable(defaultCompatibilityInfo()))
        .compose(ioMainCompletableTransformer())
  }

  private fun DeviceInfoResult.toCompatibilityInfo(): DeviceCompatibilityInfo {
    // A null info yields the default antenna offset and MTU, and hasLimitation reports every flag
    // as false.
    return DeviceCompatibilityInfo(
        antennaOffset = info?.antennaOffset ?: DeviceCompatibilityInfo.DEFAULT_ANTENNA_OFFSET,
        responseMtuMaxBytes = info?.responseMtuMaxBytes ?: DeviceCompatibilityInfo.DEFAULT_RESPONSE_MTU_MAX_BYTES,
        hasAdvertiseLimitation = info.hasLimitation(DeviceLimitation.TYPE_BLE_ADVERTISING),
        hasScanningLimitation = info.hasLimitation(DeviceLimitation.TYPE_BLE_SCANNING),
        hasDurationLimitation = info.hasLimitation(DeviceLimitation.TYPE_BLE_DURATION),
        hasSlowModeLimitation = info.hasLimitation(DeviceLimitation.TYPE_BLE_SPEED)
    )
  }

  /**
   * Only true flags are added, in the order advertising, scanning, duration, speed. All-false
   * flags give an empty list rather than null.
   */
  private fun DeviceCompatibilityInfo.toDeviceInfoResult(deviceModel: String): DeviceInfoResult {
    return DeviceInfoResult(
        true,
        info = DeviceInfo(
            deviceModel,
            antennaOffset = antennaOffset,
            responseMtuMaxBytes = responseMtuMaxBytes,
            deviceLimitations = mutableListOf<DeviceLimitation>().apply {
              if (hasAdvertiseLimitation) {
                add(DeviceLimitation.TYPE_BLE_ADVERTISING)
              }
              if (hasScanningLimitation) {
                add(DeviceLimitation.TYPE_BLE_SCANNING)
              }
              if (hasDurationLimitation) {
                add(DeviceLimitation.TYPE_BLE_DURATION)
              }
              if (hasSlowModeLimitation) {
                add(DeviceLimitation.TYPE_BLE_SPEED)
              }
            }
        )
    )
  }

  /**
   * A null info or a null limitation list counts as no limitation.
   */
  private fun DeviceInfo?.hasLimitation(deviceLimitation: DeviceLimitation) =
      this?.deviceLimitations?.any { it == deviceLimitation } ?: false

  private fun updateDeviceInfoCompletable(deviceInfo: DeviceCompatibilityInfo): Completable {
    // The client call runs synchronously on the subscribing thread. RxJava's create routes
    // anything it throws to onError instead of onComplete.
    return Completable.create {
      bluetoothServiceClient.updateDeviceInfo(deviceInfo)
      it.onComplete()
    }
  }

  private fun ioMainCompletableTransformer(): CompletableTransformer = CompletableIoMainTransformer

  private fun defaultCompatibilityInfo(): DeviceCompatibilityInfo {
    return DeviceCompatibilityInfo(
        antennaOffset = DeviceCompatibilityInfo.DEFAULT_ANTENNA_OFFSET,
        responseMtuMaxBytes = DeviceCompatibilityInfo.DEFAULT_RESPONSE_MTU_MAX_BYTES,
        hasAdvertiseLimitation = false,
        hasScanningLimitation = false,
        hasDurationLimitation = false,
        hasSlowModeLimitation = false
    )
  }

  /**
   * The single Any-typed object is reused for every T. The cast holds because the transformer only
   * changes schedulers and never inspects items.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> ioMainSingleTransformer(): SingleTransformer<T, T> = SingleIoMainTransformer as SingleTransformer<T, T>

  private object SingleIoMainTransformer : SingleTransformer<Any, Any> {
    override fun apply(it: Single<Any>): Single<Any> {
      return it.subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
    }
  }

  private object CompletableIoMainTransformer : CompletableTransformer {
    override fun apply(it: Completable): Completable {
      return it.subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
    }
  }

  /**
   * This is used with doOnSuccess, so the static cache is written only when the fetch emits a
   * result.
   */
  private object CacheResultConsumer : Consumer<DeviceInfoResult> {
    override fun accept(result: DeviceInfoResult) {
      DeviceInfoService.cachedDeviceInfoResult = result
    }
  }

  /**
   * Action.run takes no argument, so the result to cache is captured at construction.
   */
  private class CacheResultAction(
    private val result: DeviceInfoResult
  ) : Action {
    override fun run() {
      DeviceInfoService.cachedDeviceInfoResult = result
    }
  }
}
