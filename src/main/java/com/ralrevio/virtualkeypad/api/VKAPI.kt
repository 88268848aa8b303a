/*
 * Wraps the generic API calls for the main service. Each method joins a fixed base host with the
 * caller's path, runs the params or JSON body through authorize, and hands off to the matching API
 * method, returning its Deferred<APIResponse>. Both authorize overloads apply API.authorize first
 * and then add auth_user_code from the shared ControlSystemsManager.currentUsercode, so the user
 * code sent is whatever that field holds at call time. The resource API classes build paths and
 * call these companion methods.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONException
import org.json.JSONObject

open class VKAPI : API() {

    /**
     * Each constant carries the numeric error_code that getErrorCode matches. Codes must stay
     * distinct, or a later constant would overwrite an earlier one in the lookup map.
     */
    enum class ErrorCode(var code: Int) {
        INVALID_CODE(9), UNKNOWN(9999);
    }

    companion object {
        /**
         * This reverse index from number to constant is filled once in init, for example 9 to
         * INVALID_CODE and 9999 to UNKNOWN.
         */
        private val map: MutableMap<Int, ErrorCode>

        init {
            map = HashMap()
            for (code in ErrorCode.values()) {
                map[code.code] = code
            }
        }

        fun authorize(params: Map<String, Any?>): Map<String, Any?> {
            val map = API.authorize(params)
            // The user code is added only when one is current and the caller has not already
            // passed auth_user_code, so an explicit value in params wins.
            if (ControlSystemsManager.currentUsercode != null && !map.containsKey("auth_user_code")) {
                map.put("auth_user_code", ControlSystemsManager.currentUsercode!!)
            }
            return map
        }

        fun authorize(p: JSONObject, tag: String): JSONObject {
            val obj = API.authorize(p, tag)
            try {
                if (ControlSystemsManager.currentUsercode != null && !obj.has("auth_user_code")) {
                    obj.put("auth_user_code", ControlSystemsManager.currentUsercode)
                }
            } catch (e: JSONException) {
                Logger.log(Logger.Level.ASSERT, tag, "Failed to authorize JSONObject", e)
            }
            return obj
        }

        /**
         * A code of 9 gives INVALID_CODE and an unlisted number such as 42 gives UNKNOWN. A
         * missing or non-integer field makes getInt throw JSONException, which also gives UNKNOWN.
         */
        fun getErrorCode(response: APIResponse): ErrorCode {
            return try {
                val i = response.`object`!!.getInt("error_code")
                map[i] ?: ErrorCode.UNKNOWN
            } catch (e: JSONException) {
                ErrorCode.UNKNOWN
            }
        }

        suspend fun getBytes(path: String, params: Map<String, Any?>): Deferred<APIResponse> {
            // Every method here joins host and path with no separator, so paths need a leading
            // slash.
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.getBytes(url, authorize(params))
        }

        suspend fun get(path: String): Deferred<APIResponse> {
            return get(path, HashMap())
        }

        suspend fun get(path: String, params: Map<String, Any?>): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.get(url, authorize(params))
        }

        suspend fun delete(path: String): Deferred<APIResponse> {
            return delete(path, HashMap())
        }

        suspend fun delete(path: String, params: Map<String, Any?>): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.delete(url, authorize(params))
        }

        suspend fun post(path: String): Deferred<APIResponse> {
            return post(path, HashMap())
        }

        suspend fun post(path: String, params: Map<String, Any?>): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.post(url, authorize(params))
        }

        /**
         * Only urlParams is authorized; params goes to API.post untouched.
         */
        suspend fun post(path: String, params: Map<String, Any?>, urlParams: Map<String, Any?>): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.post(url, params, authorize(urlParams))
        }

        suspend fun postMultipart(path: String, params: Map<String, Any?>): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.callForm(url, "POST", authorize(params))
        }

        suspend fun putMultipart(path: String, params: Map<String, Any?>): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.callForm(url, "PUT", authorize(params))
        }

        /**
         * This overload authorizes the JSON body, using the tag "VKAPI" for logging, and headers
         * and urlParams default to empty. VideoActionApi.create and ZWaveDevicesAPI.cancel reach
         * this overload.
         */
        suspend fun post(path: String, jsonObjectn: JSONObject, headers: Map<String, String> = mutableMapOf(), urlParams: Map<String, String> = mutableMapOf()): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.post(url, authorize(jsonObjectn, "VKAPI"), headers, urlParams)
        }

        suspend fun put(path: String, params: Map<String, Any?>, headers: Map<String, String> = mutableMapOf()): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.put(url, authorize(params), headers)
        }

        suspend fun put(path: String, jsonObject: JSONObject): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.put(url, authorize(jsonObject, "VKAPI"))
        }

        /**
         * Unlike put(path, jsonObject), this overload authorizes the query params and leaves the
         * JSON body as given.
         */
        suspend fun put(path: String, json: JSONObject, queryParams: Map<String, Any?>, headers: Map<String, String> = mutableMapOf()): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.put(url, json, authorize(queryParams), headers)
        }

        /**
         * The auth fields go into urlParams, and bodyParams is sent unchanged.
         */
        suspend fun patch(path: String, urlParams: Map<String, Any?>, bodyParams: JSONObject): Deferred<APIResponse> {
            val url = String.format("%s%s", "https://api.keypad-cloud.example", path)
            return API.patch(url, authorize(urlParams), bodyParams)
        }
    }
}
