/*
 * Applies optional name and video-level changes to a device through the global SDK, then settles
 * the given deferred: true on success, rejected with any SDK BaseException.
 */
package com.ralrevio.virtualkeypad.managers

import com.videogo.exception.BaseException
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.bean.EZCameraInfo
import org.jdeferred.impl.DeferredObject

fun saveSDKWork(name: String?, serialNumber: String, resolution: Int?, d: DeferredObject<Boolean, BaseException, *>) {
    try {
        if (name != null) {
            EZGlobalSDK.getInstance().setDeviceName(serialNumber, name)
        }
        // A null resolution leaves the video level unchanged.
        if (resolution != null) {
            val deviceInfo = EZGlobalSDK.getInstance().getDeviceInfo(serialNumber)
            // Without device info or cameras, a default camera info still supplies a camera
            // number.
            val info: EZCameraInfo = deviceInfo?.cameraInfoList?.firstOrNull() ?: EZCameraInfo()
            EZGlobalSDK.getInstance().setVideoLevel(serialNumber, info.cameraNo, resolution)
        }
        d.resolve(true)
    } catch (e: BaseException) {
        d.reject(e)
    } catch (e: Exception) {
        // Other errors are reported as an unsuccessful save rather than a failure
        d.resolve(false)
    }
}
