/*
 * Starts creating a video device on the current control system and returns the API response
 * without awaiting it.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.VideoDeviceAPI
import kotlinx.coroutines.Deferred
import org.json.JSONObject

suspend fun createVideoDevice(params: JSONObject): Deferred<APIResponse> {
  // Throws if no control system is selected.
  return VideoDeviceAPI.create(ControlSystemsManager.currentSystem!!.id, params)
}
