/*
 * Sends requests to the dealer host. Each companion function puts the fixed host before the path
 * and passes the URL on with parameters run through authorize. put also runs its JSON body through
 * authorize, while post sends its body as given and authorizes only an empty parameter map.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

open class DealerAPI : API() {
    companion object {
        suspend fun get(path: String, params: Map<String, Any>): Deferred<APIResponse> {
            val host = "https://dealer-api.example"
            val url = host + path
            val dealerParams = authorize(params)
            return get(url, dealerParams)
        }

        suspend fun put(path: String, params: JSONObject): Deferred<APIResponse> {
            val host = "https://dealer-api.example"
            val url = host + path
            return put(url, authorize(params, "DealerAPI"), authorize(mutableMapOf()))
        }

        suspend fun post(path: String, params: JSONObject): Deferred<APIResponse> {
            val host = "https://dealer-api.example"
            val url = host + path
            return post(url, params, authorize(mutableMapOf()))
        }

        suspend fun delete(path: String): Deferred<APIResponse> {
            val host = "https://dealer-api.example"
            val url = host + path
            // delete sends no caller parameters, only the result of authorizing an empty map.
            return delete(url, authorize(mutableMapOf()))
        }
    }
}
