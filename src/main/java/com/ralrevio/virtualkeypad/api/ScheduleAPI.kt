/*
 * Builds the REST paths and JSON bodies for a panel's time, arming, favorite and output schedules
 * and for a customer's linked time schedules, then passes each request to VKAPI's get, post, put
 * or delete and returns the Deferred APIResponse from that call. The methods keep no state of
 * their own. Panel-scoped methods without a panel argument read the id from
 * ControlSystemsManager.getCurrentSystem(), and linked-schedule list, new and create calls read it
 * from LoginManager.getCurrentUser().customer. A current system or a logged-in customer must
 * therefore be set first, or the !! operators throw NullPointerException.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import kotlinx.coroutines.Deferred
import org.json.JSONException
import org.json.JSONObject

/**
 * Every method sits in the companion object, so callers use ScheduleAPI.name() without creating an
 * instance.
 */
class ScheduleAPI : VKAPI() {
    companion object {
        /**
         * Takes the panel id explicitly, so it can target a panel other than the current system.
         * The caller's object D is posted as {"time_schedule": D}.
         */
        suspend fun createSiteSchedule(data: JSONObject, id: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${id}/time_schedules"

            val body = JSONObject()
            // If put throws, the exception is swallowed and the empty body object is still posted.
            try { body.put("time_schedule", data) } catch (e: JSONException) { }

            return VKAPI.post(path, body)
        }

        /**
         * The caller picks only the page number. Each page holds 25 entries here, while linked
         * schedules use 100 per page.
         */
        suspend fun getSiteSchedulesForSystem(panelId: Int, page: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${panelId}/time_schedules"
            val params = HashMap<String, Any>()
            params.put("page", page)
            params.put("page_size", 25)
            return VKAPI.get(path, params)
        }

        /**
         * A plain GET on the new sub-path with no query parameters or body; the response is
         * returned as VKAPI gives it.
         */
        suspend fun newSiteSchedule(id: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${id}/time_schedules/new"
            return VKAPI.get(path)
        }

        /**
         * number selects the schedule within panel id, and data is wrapped under "time_schedule"
         * exactly as in createSiteSchedule.
         */
        suspend fun updateSiteSchedule(number: Int, id: Int, data: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${id}/time_schedules/${number}"

            val body = JSONObject()
            try { body.put("time_schedule", data) } catch (e: JSONException) { }

            return VKAPI.put(path, body)
        }

        /**
         * The path is identical to updateSiteSchedule's, so only the DELETE verb tells the two
         * requests apart.
         */
        suspend fun deleteSiteSchedule(number: Int, panelId: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${panelId}/time_schedules/${number}"
            return VKAPI.delete(path)
        }

        /**
         * The path is keyed by the logged-in customer's id, so it fails if there is no user or the
         * user has no customer.
         */
        suspend fun getLinkedSchedules(page: Int): Deferred<APIResponse> {
            val path = "/v2/customers/${LoginManager.getCurrentUser()!!.customer!!.id}/linked_time_schedules"
            val params = HashMap<String, Any>()
            params.put("page", page)
            params.put("page_size", 100)
            return VKAPI.get(path, params)
        }

        suspend fun newLinkedSchedule(): Deferred<APIResponse> {
            val path = "/v2/customers/${LoginManager.getCurrentUser()!!.customer!!.id}/linked_time_schedules/new"
            return VKAPI.get(path)
        }

        /**
         * Unlike the panel schedule creators, body is posted unwrapped, so the caller must supply
         * any envelope key.
         */
        suspend fun createLinked(body: JSONObject): Deferred<APIResponse> {
            val path = "/v2/customers/${LoginManager.getCurrentUser()!!.customer!!.id}/linked_time_schedules"
            return VKAPI.post(path, body)
        }

        /**
         * The path uses only the linked schedule id, so no logged-in customer is needed here, and
         * data is sent unwrapped.
         */
        suspend fun updateLinkedSchedule(id: Int, data: JSONObject): Deferred<APIResponse> {
            val path = "/v2/linked_time_schedules/${id}"
            return VKAPI.put(path, data)
        }

        suspend fun deleteLinkedSchedule(id: Int): Deferred<APIResponse> {
            val path = "/v2/linked_time_schedules/${id}"
            return VKAPI.delete(path)
        }

        /**
         * Sends the same request as getSiteSchedulesForSystem, but with the panel id taken from
         * the current system.
         */
        suspend fun getXRSchedules(page: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/time_schedules"
            val params = HashMap<String, Any>()
            params.put("page", page)
            params.put("page_size", 25)
            return VKAPI.get(path, params)
        }

        /**
         * Posts with no body; the refresh sub-path is the only thing that marks this request.
         */
        suspend fun refreshXRSchedules(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/time_schedules/refresh"
            return VKAPI.post(path)
        }

        /**
         * Wraps data under "time_schedule" and posts to the current system's collection path.
         */
        suspend fun createXRSchedule(data: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/time_schedules"

            val body = JSONObject()
            try { body.put("time_schedule", data) } catch (e: JSONException) { }

            return VKAPI.post(path, body)
        }

        /**
         * number picks which time schedule on the current system is replaced.
         */
        suspend fun updateXRSchedule(number: Int, data: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/time_schedules/${number}"

            val body = JSONObject()
            try { body.put("time_schedule", data) } catch (e: JSONException) { }

            return VKAPI.put(path, body)
        }

        suspend fun deleteXRSchedule(number: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/time_schedules/${number}"
            return VKAPI.delete(path)
        }

        /**
         * No page parameters are sent, unlike the time-schedule listings.
         */
        suspend fun armingSchedules(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/schedules"
            return VKAPI.get(path)
        }

        suspend fun refreshArmingSchedules(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/schedules/refresh"
            return VKAPI.post(path)
        }

        /**
         * Always writes schedule 1 on the current system, with data sent as {"schedule": data}.
         */
        suspend fun updateArmingSchedule(data: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/schedules/1"

            val body = JSONObject()
            try { body.put("schedule", data) } catch (e: JSONException) { }

            return VKAPI.put(path, body)
        }

        suspend fun favoriteSchedules(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/favorite_schedules"
            return VKAPI.get(path)
        }

        suspend fun refreshFavoriteSchedules(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/favorite_schedules/refresh"
            return VKAPI.post(path)
        }

        /**
         * The favorite_schedule wrapper key must match the one used in createFavoriteSchedule.
         */
        suspend fun updateFavoriteSchedule(number: Int, data: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/favorite_schedules/${number}"

            val body = JSONObject()
            try { body.put("favorite_schedule", data) } catch (e: JSONException) { }

            return VKAPI.put(path, body)
        }

        suspend fun createFavoriteSchedule(data: JSONObject): Deferred<APIResponse> {
            // This path ends in a slash, unlike the time_schedules create path.
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/favorite_schedules/"

            val body = JSONObject()
            try { body.put("favorite_schedule", data) } catch (e: JSONException) { }

            return VKAPI.post(path, body)
        }

        /**
         * Deletes favorite number on the current system; no body is sent.
         */
        suspend fun deleteFavoriteSchedule(number: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/favorite_schedules/${number}"
            return VKAPI.delete(path)
        }

        /**
         * Lists output schedules for the current system without paging.
         */
        suspend fun outputSchedules(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/output_schedules"
            return VKAPI.get(path)
        }

        suspend fun refreshOutputSchedules(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/output_schedules/refresh"
            return VKAPI.post(path)
        }

        /**
         * data is wrapped under "output_schedule", and number selects the entry.
         */
        suspend fun updateOutputSchedule(number: Int, data: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/output_schedules/${number}"

            val body = JSONObject()
            try { body.put("output_schedule", data) } catch (e: JSONException) { }

            return VKAPI.put(path, body)
        }

        suspend fun createOutputSchedule(data: JSONObject): Deferred<APIResponse> {
            // This path also carries a trailing slash before the request is posted.
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/output_schedules/"

            val body = JSONObject()
            try { body.put("output_schedule", data) } catch (e: JSONException) { }

            return VKAPI.post(path, body)
        }

        /**
         * Only the path and the DELETE verb change; a missing current system throws before any
         * request is made.
         */
        suspend fun deleteOutputSchedule(number: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.getCurrentSystem()!!.id}/output_schedules/${number}"
            return VKAPI.delete(path)
        }
    }
}
