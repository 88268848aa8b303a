/*
 * Builds the requests for linking third-party video accounts and for managing their devices,
 * channels, events and push registrations. Each companion function puts together a path, an
 * optional query map and, for writes, a JSON body, then passes them to the inherited get, post,
 * patch, delete or getBytes helpers and returns the Deferred APIResponse without awaiting it. The
 * functions keep no state, so they can be called in any order, and the caller awaits the result.
 * Account calls are keyed by a SharedVideoManager.Provider, device calls by control system and
 * device ids, and channel or event calls by their own ids.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoChannel
import com.ralrevio.virtualkeypad.models.video_models.ThirdPartyVideoDevice
import kotlinx.coroutines.Deferred
import org.json.JSONArray
import org.json.JSONObject

class SharedVideoAPI: VideoAPI() {
    companion object {
        /**
         * The provider goes into the query by its key, as it does for the device list and unlink
         * calls below.
         */
        suspend fun getIntegratedStatus(provider: SharedVideoManager.Provider): Deferred<APIResponse> {
            val params = HashMap<String, Any>()
            params["provider"] = provider.key
            return get("/api/v1/integrations/status", params)
        }

        suspend fun getIntegratedDevices(provider: SharedVideoManager.Provider): Deferred<APIResponse> {
            val params = HashMap<String, Any>()
            params["provider"] = provider.key
            return get("/api/v1/integrations/devices", params)
        }

        suspend fun unlinkAccount(provider: SharedVideoManager.Provider): Deferred<APIResponse> {
            val params = HashMap<String, Any>()
            params["provider"] = provider.key
            return delete("/api/v1/integrations/unlink", params)
        }

        suspend fun linkAccount(
            provider: SharedVideoManager.Provider,
            email: String,
            password: String,
            address: String? = null,
            port: Int? = null
        ): Deferred<APIResponse> {
            val params = HashMap<String, Any>()
            // The provider here is its name in lower case rather than provider.key; it goes in the
            // query with the authorization.
            params["provider"] = provider.name.toLowerCase()

            val payload = JSONObject()
            payload.put("username", email)
            payload.put("password", password)
            // When address or port is left as null, org.json's put removes the key, so the body
            // has no host or port entries instead of null values.
            payload.put("host", address)
            payload.put("port", port)

            return post("/api/v1/integrations/link", payload, params)
        }

        suspend fun getVideoDevices(controlSystemId: Int, manufacturer: ThirdPartyVideoDevice.Manufacturer): Deferred<APIResponse> {
            val params = HashMap<String, Any>()
            params["control_system"] = controlSystemId
            // This uses the enum constant's name in lower case, not a key property, so renaming a
            // Manufacturer constant changes the value sent.
            params["manufacturer"] = manufacturer.name.toLowerCase()

            return get("/api/v1/video_devices", params)
        }

        suspend fun getVideoDevice(videoDeviceId: Int): Deferred<APIResponse> {
            return get("/api/v1/video_devices/$videoDeviceId")
        }

        suspend fun refreshVideoDevice(videoDeviceId: Int): Deferred<APIResponse> {
            return post("/api/v1/video_devices/$videoDeviceId/refresh_channels")
        }

        suspend fun getDeviceEvents(videoDeviceId: Int): Deferred<APIResponse> {
            return get("/api/v1/video_devices/$videoDeviceId/events")
        }

        /**
         * This overload pages forward from startTime and stops after pageSize events; the overload
         * below bounds the range by endTime. Both use the same path, and the type of the third
         * argument (Int or String) picks which one runs.
         */
        suspend fun getChannelEvents(videoChannelId: Int, startTime: String, pageSize: Int): Deferred<APIResponse> {
            val params = HashMap<String, Any>()
            params["start_time"] = startTime
            params["count"] = pageSize
            return get("/api/v1/video_channels/$videoChannelId/events", params)
        }

        suspend fun getChannelEvents(videoChannelId: Int, startTime: String, endTime: String): Deferred<APIResponse> {
            val params = HashMap<String, Any>()
            params["start_time"] = startTime
            params["end_time"] = endTime
            return get("/api/v1/video_channels/$videoChannelId/events", params)
        }

        /**
         * The event id is a Long, while device and channel ids here are Int.
         */
        suspend fun getEventUrl(eventId: Long): Deferred<APIResponse> {
            return get("/api/v1/video_events/$eventId/download")
        }

        suspend fun getSnapshot(channelId: Int): Deferred<APIResponse> {
            // This goes through getBytes with an empty query map, so the result carries the image
            // bytes rather than parsed JSON.
            return getBytes("/api/v1/video_channels/$channelId/snapshot", HashMap())
        }

        /**
         * Each device's jsonify output becomes one element of a JSON array body, and the control
         * system goes in the query. An empty list sends [].
         */
        suspend fun addVideoDevice(controlSystemId: Int, devices: List<ThirdPartyVideoDevice>): Deferred<APIResponse> {
            val params = HashMap<String, Any>().apply {
                put("control_system", controlSystemId)
            }
            val array = JSONArray()
            devices.forEach {
                array.put(it.jsonify())
            }
            return post("/api/v1/video_devices", params, array)
        }

        suspend fun getVideoChannel(videoChannelId: Int): Deferred<APIResponse> {
            return get("/api/v1/video_channels/$videoChannelId")
        }

        suspend fun updateVideoChannel(videoChannelId: Int, videoChannel: ThirdPartyVideoChannel): Deferred<APIResponse> {
            // The path takes its id from videoChannelId, not from the channel object, and the
            // whole jsonify output is sent as the PATCH body.
            return patch("/api/v1/video_channels/$videoChannelId", videoChannel.jsonify())
        }

        suspend fun startStream(videoChannelId: Int): Deferred<APIResponse> {
            return post("/api/v1/video_channels/$videoChannelId/stream")
        }

        suspend fun deleteVideoDevice(videoDeviceId: Int): Deferred<APIResponse> {
            return delete("/api/v1/video_devices/$videoDeviceId")
        }

        /**
         * Unlike linkAccount, the provider is sent in the JSON body by its key, and the platform
         * is always the literal android.
         */
        suspend fun registerForPush(provider: SharedVideoManager.Provider, appId: String, token: String, mobileDeviceId: Int): Deferred<APIResponse> {
            val payload = JSONObject()
            payload.put("provider", provider.key)
            payload.put("app_id", appId)
            payload.put("platform", "android")
            payload.put("push_token", token)
            payload.put("mobile_device_id", mobileDeviceId)
            return post("/api/v1/push_registrations/register", payload)
        }

        /**
         * Here the provider is a plain String, not a Provider, and the LinkedHashMap keeps
         * control_system_id ahead of provider when the map is iterated.
         */
        suspend fun getConnectionInto(systemId: Int, provider: String): Deferred<APIResponse> {
            val params = LinkedHashMap<String, Any>()
            params["control_system_id"] = systemId
            params["provider"] = provider
            return get("/api/v1/video_devices/connection_info", params)
        }
    }
}
