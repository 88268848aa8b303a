/*
 * Identity function that lets flatMapIterable emit each DeviceInfo of the fetched list as a
 * separate item.
 */
package com.nortafen.sdk.common.compatibility.network

import io.reactivex.functions.Function

internal object ListPassthroughFunction : Function<List<DeviceInfo>, List<DeviceInfo>> {
    override fun apply(list: List<DeviceInfo>): List<DeviceInfo> = list
}
