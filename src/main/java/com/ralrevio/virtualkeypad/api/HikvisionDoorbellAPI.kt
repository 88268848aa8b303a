/*
 * Wraps the backend's doorbell endpoints. Each method builds a query map holding
 * control_system_id, sometimes with an auth_token. Write methods also build a JSONObject or empty
 * map body. The path, body and map go to the inherited get, post, patch, delete or getBytes
 * helper, and its Deferred is returned unchanged. The object keeps no state between calls, so
 * calls may come in any order. Callers pass tokens in explicitly, and a null token means the key
 * is left out.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

@Suppress("unused")
object HikvisionDoorbellAPI : VideoAPI() {

	//Authentication
	suspend fun getBigToken(id: Int): Deferred<APIResponse> {
		// Both token requests send only the control system id and differ only in the endpoint
		// path.
		val params = mutableMapOf<String, Any>(
			"control_system_id" to id
		)

		return get(
			"/api/v1/hikvision_doorbells/big_account_access_token",
			params
		)
	}

	suspend fun getSubToken(id: Int): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to id
		)

		return get(
			"/api/v1/hikvision_doorbells/sub_account_access_token",
			params
		)
	}

	suspend fun getDevices(
		systemId: Int,
		token: String?
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)
		// auth_token is added only when a token is given. A null token leaves the key out instead
		// of sending an empty value.
		token?.let { params["auth_token"] = it }

		return get(
			"/api/v1/hikvision_doorbells",
			params
		)
	}

	suspend fun addDevice(
		systemId: Int,
		serial: String,
		verCode: String,
		name: String,
		timeZone: String,
		model: String?
	): Deferred<APIResponse> {
		// The four required fields are always sent. model is written only when non-null, so a null
		// model gives a body without that key.
		val json = JSONObject().apply {
			put("serial_number", serial)
			put("verification_code", verCode)
			put("name", name)
			put("time_zone", timeZone)
			model?.let { put("model", it) }
		}

		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		return post(
			"/api/v1/hikvision_doorbells",
			json,
			params,
			60000
		)
	}

	suspend fun updateDevice(
		systemId: Int,
		id: Int,
		name: String? = null,
		timeZone: String? = null
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		// With both name and timeZone null, the body is an empty object and set_timezone is false.
		val json = JSONObject()
		name?.let { json.put("name", it) }
		// set_timezone mirrors whether time_zone is in the body. timeZone "UTC" gives body
		// {"time_zone":"UTC"} with set_timezone=true. Null skips the let, so the elvis branch sets
		// it to false. The let block ends in an assignment, so it returns Unit, never null, and
		// the elvis branch runs only for a null timeZone.
		timeZone?.let {
			json.put("time_zone", it)
			params["set_timezone"] = true
		} ?: let {
			params["set_timezone"] = false
		}

		return patch(
			"/api/v1/hikvision_doorbells/$id",
			json,
			params
		)
	}

	suspend fun deleteDevice(
		deviceId: Int,
		controlSystemId: Int
	): Deferred<APIResponse> {
		// The id is converted to text here, while the other methods put the Int itself into the
		// map.
		val params = mutableMapOf<String, Any>(
			"control_system_id" to controlSystemId.toString()
		)

		return delete(
			"/api/v1/hikvision_doorbells/$deviceId",
			params
		)
	}

	//Push Registration
	suspend fun getPushRegistration(deviceId: Int, controlSystemId: Int, token: String?): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to controlSystemId
		)
		// Same optional-token rule as getDevices.
		token?.let { params["auth_token"] = it }

		return get(
			"/api/v1/hikvision_doorbells/$deviceId/push_registrations",
			params
		)
	}

	suspend fun registerForPush(
		deviceId: Int,
		controlSystemId: Int,
		jsonObject: JSONObject
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to controlSystemId
		)

		return post(
			"/api/v1/hikvision_doorbells/$deviceId/push_registrations",
			jsonObject,
			params
		)
	}

	suspend fun updatePushRegistration(
		deviceId: Int,
		id: Int,
		controlSystemId: Int,
		jsonObject: JSONObject
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to controlSystemId
		)

		return patch(
			"/api/v1/hikvision_doorbells/$deviceId/push_registrations/$id",
			jsonObject,
			params
		)
	}

	suspend fun deletePushRegistration(
		deviceId: Int,
		controlSystemId: Int,
		pushId: Int,
		token: String?
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to controlSystemId
		)
		// Same optional-token rule as getDevices.
		token?.let { params["auth_token"] = it }

		return delete(
			"/api/v1/hikvision_doorbells/$deviceId/push_registrations/$pushId",
			params
		)
	}

	//Settings
	suspend fun getMotionRegions(
		deviceId: Int,
		systemId: Int
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		return get(
			"/api/v1/hikvision_doorbells/$deviceId/settings/motion_detection",
			params
		)
	}

	/**
	 * This overload and the two below share one path. Kotlin picks one by the third argument's
	 * type: JSONObject is sent as given, Int is wrapped as SensitivityLevel, and String is wrapped
	 * as GridMap.
	 */
	suspend fun updateMotionRegions(
		deviceId: Int,
		systemId: Int,
		info: JSONObject
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		return patch(
			"/api/v1/hikvision_doorbells/$deviceId/settings/motion_detection",
			info,
			params
		)
	}

	suspend fun updateMotionRegions(
		deviceId: Int,
		systemId: Int,
		sensitivity: Int
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		val json = JSONObject()
		// For example, sensitivity 3 sends the body {"SensitivityLevel":3}.
		json.put("SensitivityLevel", sensitivity)

		return patch(
			"/api/v1/hikvision_doorbells/$deviceId/settings/motion_detection",
			json,
			params
		)
	}

	suspend fun updateMotionRegions(
		deviceId: Int,
		systemId: Int,
		map: String
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		val json = JSONObject()
		// The grid map string is sent unchanged, with no parsing or checking here.
		json.put("GridMap", map)

		return patch(
			"/api/v1/hikvision_doorbells/$deviceId/settings/motion_detection",
			json,
			params
		)
	}

	suspend fun getMicSettings(
		deviceId: Int,
		systemId: Int
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		return get(
			"/api/v1/hikvision_doorbells/$deviceId/settings/mic",
			params
		)
	}

	suspend fun updateMicSettings(
		deviceId: Int,
		systemId: Int,
		info: JSONObject
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		return patch(
			"/api/v1/hikvision_doorbells/$deviceId/settings/mic",
			info,
			params
		)
	}

	suspend fun getSpeakerSettings(
		deviceId: Int,
		systemId: Int
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		return get(
			"/api/v1/hikvision_doorbells/$deviceId/settings/speaker",
			params
		)
	}

	suspend fun updateSpeakerSettings(
		deviceId: Int,
		systemId: Int,
		info: JSONObject
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		return patch(
			"/api/v1/hikvision_doorbells/$deviceId/settings/speaker",
			info,
			params
		)
	}

	suspend fun setChimeEnabled(
		deviceId: Int,
		systemId: Int,
		chimeEnabled: Boolean
	): Deferred<APIResponse> {
		// The Boolean becomes a numeric query value: true sends enable=1 and false sends enable=0.
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId,
			"enable" to if(chimeEnabled) 1 else 0
		)

		// The body is an empty map, so the request carries its meaning only in the path and query.
		return post(
			"/api/v1/hikvision_doorbells/$deviceId/settings/chime/enable",
			HashMap<String, String>(),
			params
		)
	}

	suspend fun enableStreamAudio(
		deviceId: Int,
		systemId: Int
	): Deferred<APIResponse> {
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId
		)

		// There are no parameters beyond the system id, so this call only switches audio on.
		return post(
			"/api/v1/hikvision_doorbells/$deviceId/settings/StreamAudio/on",
			HashMap<String, String>(),
			params
		)
	}

	//Events
	suspend fun getEvents(
		deviceId: Int,
		systemId: Int,
		start: Long,
		end: Long
	): Deferred<APIResponse> {
		// start and end go into the query as given, with no unit conversion or ordering check
		// here.
		val params = mutableMapOf<String, Any>(
			"control_system_id" to systemId,
			"unix_time_start" to start,
			"unix_time_stop" to end
		)

		return get(
			"/api/v1/hikvision_doorbells/$deviceId/events",
			params
		)
	}

	//Other
	suspend fun getThumbnail(url: String): Deferred<APIResponse> {
		// The full url goes straight to getBytes with an empty parameter map, so no
		// control_system_id is attached.
		return getBytes(url, mutableMapOf())
	}
}
