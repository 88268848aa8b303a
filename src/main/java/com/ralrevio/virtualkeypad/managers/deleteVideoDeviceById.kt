/*
 * Forwards a video device id to SharedVideoAPI.deleteVideoDevice and returns its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI

suspend internal fun deleteVideoDeviceById(videoDeviceId: Int) = SharedVideoAPI.deleteVideoDevice(videoDeviceId)
