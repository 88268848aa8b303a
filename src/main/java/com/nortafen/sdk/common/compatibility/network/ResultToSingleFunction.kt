/*
 * Lifts a stored DeviceInfoResult into a Single, so the store's Maybe can be flattened with
 * flatMapSingle after defaulting.
 */
package com.nortafen.sdk.common.compatibility.network

import io.reactivex.Single
import io.reactivex.functions.Function

internal object ResultToSingleFunction : Function<DeviceInfoResult, Single<DeviceInfoResult>> {
    override fun apply(it: DeviceInfoResult): Single<DeviceInfoResult> = Single.just(it)
}
