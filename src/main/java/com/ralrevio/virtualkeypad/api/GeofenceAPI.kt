/*
 * Maps geofence operations onto REST paths and sends them through the VKAPI get, put, post and
 * delete helpers, each returning the pending response. The get, put and create calls read the id
 * of the currently selected control system. The device-scoped calls, memberships and delete take
 * their ids from the caller instead.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class GeofenceAPI : VKAPI() {

    companion object {

        suspend fun get(): Deferred<APIResponse> {
            // The !! throws if no control system is selected, so this call, put and create all
            // need one set first.
            return get("/v2/panels/${ControlSystemsManager.currentSystem!!.id}/geofences")
        }

        suspend fun getForDevice(id: Int): Deferred<APIResponse> {
            return get("/v2/mobile_devices/" + id + "/geofences")
        }

        suspend fun put(id: Int, geofence: JSONObject) : Deferred<APIResponse>
        {
            return put("/v2/panels/${ControlSystemsManager.currentSystem!!.id}/geofences/$id", geofence)

        }

        suspend fun show(geoId: Int, mobileId: Int): Deferred<APIResponse> {
            return get("/v2/mobile_devices/$mobileId/geofences/$geoId")
        }

        suspend fun create(geofence: JSONObject) : Deferred<APIResponse>{
            return post("/v2/panels/${ControlSystemsManager.currentSystem!!.id}/geofences", geofence)
        }

        suspend fun checkIn(deviceId: Int, id: Int) : Deferred<APIResponse>{
            // Check-in and check-out send no body, so the device and geofence ids in the path
            // carry the whole request.
            return post("/v2/mobile_devices/$deviceId/geofences/$id/check_in")
        }

        suspend fun checkOut(deviceId: Int, id: Int) : Deferred<APIResponse>{
            return post("/v2/mobile_devices/$deviceId/geofences/$id/check_out")
        }

        suspend fun memberships(panelId: Int, id: Int): Deferred<APIResponse> {
            return get("/v2/panels/$panelId/geofences/$id/memberships")
        }

        suspend fun delete(panelId: Int, id: Int): Deferred<APIResponse> {
            return delete("/v2/panels/$panelId/geofences/$id")
        }
    }
}
