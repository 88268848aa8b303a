/*
 * Resolves a DeviceInfoResult for a device model by trying, in order, the result cached in the
 * companion object, a lookup in the client's compatibility list, and then the result persisted in
 * the data store. A successful lookup is written to both the cache and the store, so later calls
 * skip the network. The chain subscribes on the io scheduler and delivers on the Android main
 * thread.
 */
package com.nortafen.sdk.common.compatibility.network

import android.os.Build
import com.nortafen.sdk.common.sync.DataStore
import io.reactivex.Maybe
import io.reactivex.Single
import javax.inject.Inject

class DeviceInfoService @Inject constructor(
    private val mobileDeviceCompatibilityClient: CompatibilityClient,
    private val dataStore: DataStore<DeviceInfoResult>
) {

    /**
     * Each stage passes a successful result straight through and lets a failed one fall to the
     * next stage. With skipFetch true and nothing cached, the lookup is skipped and the store is
     * read directly.
     */
    @JvmOverloads
    fun makeDeviceInfoSingle(model: String = Build.MODEL, skipFetch: Boolean = false): Single<DeviceInfoResult> =
        fetchCachedDeviceInfo()
            .defaultIfEmpty(createFailedResult())
            .flatMapSingle { if (it.success) Single.just(it) else if (skipFetch) Single.just(createFailedResult()) else fetchDeviceInfo(model) }
            .flatMap { if (!it.success) fetchStoredDeviceInfo() else Single.just(it) }
            .compose(IoToMainThreadTransformer)

    private fun fetchCachedDeviceInfo(): Maybe<DeviceInfoResult> = cachedDeviceInfoResult?.let { Maybe.just(it) } ?: Maybe.empty()

    private fun fetchStoredDeviceInfo(): Single<DeviceInfoResult> = dataStore
        .get()
        .defaultIfEmpty(createFailedResult())
        .flatMapSingle(ResultToSingleFunction)

    private fun createFailedResult(): DeviceInfoResult = DeviceInfoResult(false, null)

    /**
     * If no entry matches, the result is still a success, with null info. Errors become a failed
     * result, which is neither cached nor stored because onErrorReturn comes after doOnSuccess.
     */
    fun fetchDeviceInfo(model: String): Single<DeviceInfoResult> = mobileDeviceCompatibilityClient
        .mobileDeviceCompatibilityList
        .toObservable()
        .flatMapIterable(ListPassthroughFunction)
        .filter { matchesBuildModel(it, model) }
        .reduce { info1, info2 -> reduceBuildModel(info1, info2) }
        .map(DeviceInfoToResultFunction)
        .defaultIfEmpty(DeviceInfoResult(true, null))
        .toSingle()
        .doOnSuccess {
            cachedDeviceInfoResult = it
            // The store write is fire-and-forget: its errors are swallowed and never change the
            // returned result.
            dataStore.store(it).subscribe({ }, { })
        }
        .onErrorReturn { createFailedResult() }

    private fun matchesBuildModel(deviceInfo: DeviceInfo, model: String): Boolean =
        deviceInfo.buildModelSubstring != null && model.contains(deviceInfo.buildModelSubstring)

    /**
     * Keeps the entry with the longer substring and picks the later one on a tie, so for model
     * "SM-G991B" the entry "SM-G9" beats "SM-".
     */
    private fun reduceBuildModel(info1: DeviceInfo, info2: DeviceInfo): DeviceInfo {
        return when {
            info1.buildModelSubstring == null -> info2
            info2.buildModelSubstring != null && info1.buildModelSubstring.length <= info2.buildModelSubstring.length -> info2
            else -> info1
        }
    }

    companion object {
        // NOTE: this should be transient and ONLY available while the app is running
        var cachedDeviceInfoResult: DeviceInfoResult? = null
    }
}
