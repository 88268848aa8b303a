/*
 * Wraps a matched DeviceInfo in a successful DeviceInfoResult, applied after the reduce step in
 * DeviceInfoService.
 */
package com.nortafen.sdk.common.compatibility.network

import io.reactivex.functions.Function

internal object DeviceInfoToResultFunction : Function<DeviceInfo, DeviceInfoResult> {

    override fun apply(deviceInfo: DeviceInfo): DeviceInfoResult = DeviceInfoResult(success = true, info = deviceInfo)
}
