/*
 * Asks the EZ SDK to probe a device by serial and model, then resolves the deferred with the
 * result or rejects it on a BaseException.
 */
package com.ralrevio.virtualkeypad.managers

import com.videogo.exception.BaseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.bean.EZProbeDeviceInfoResult

import org.jdeferred.impl.DeferredObject

fun probeDeviceWork(serial: String, model: String, d: DeferredObject<EZProbeDeviceInfoResult, BaseException, Void>) {
    try {
        val ezApp = EZGlobalSDK.getInstance()
        d.resolve(ezApp.probeDeviceInfo(serial, model))
    } catch(ex: BaseException) {
        d.reject(ex)
    }
}
