/*
 * Reads the video level of a doorbell's first camera from the EZ SDK device info and settles the
 * deferred with true for HD, false for the fluent level, or null for any other level.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikDoorbell
import com.videogo.exception.BaseException
import com.videogo.openapi.EZConstants
import com.videogo.openapi.EZGlobalSDK
import com.videogo.openapi.bean.EZCameraInfo

import org.jdeferred.impl.DeferredObject

fun isVideoSettingHDWork(doorbell: HikDoorbell?, d: DeferredObject<Boolean, BaseException, Void>) {
    var value: Boolean? = null
    try {
        val ezApp = EZGlobalSDK.getInstance()
        // A null doorbell or serial number becomes the string "null" here.
        val deviceInfo = ezApp.getDeviceInfo(doorbell?.serialNumber.toString())
        // A missing device or empty camera list falls back to a fresh EZCameraInfo, so the when
        // still runs instead of throwing.
        val camera = deviceInfo?.cameraInfoList?.firstOrNull() ?: EZCameraInfo()
        when (camera.videoLevel) {
            EZConstants.EZVideoLevel.VIDEO_LEVEL_HD -> {
                value = true
            }
            EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET -> {
                value = false
            }
            else -> {
                value = null
            }
        }
        d.resolve(value)
    } catch (ex: BaseException) {
        d.reject(ex)
    } catch (ex: Exception) {
        d.resolve(null)
    }
}
