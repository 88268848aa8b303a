package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.VideoDeviceAPI
import org.json.JSONObject

suspend fun createVideoDevice(params: JSONObject): JSONObject {
  // Throws when no current control system is selected.
  return VideoDeviceAPI.create(ControlSystemsManager.currentSystem!!.id, params)
}
