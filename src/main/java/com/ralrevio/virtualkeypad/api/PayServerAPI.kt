/*
 * Sends requests to the payment server: each of the four helpers prefixes the path with the
 * server's base URL, passes the params through authorize, then issues the request with the
 * matching verb.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

open class PayServerAPI: API() {

    companion object {

        suspend fun get(path: String, params: Map<String, Any>?): Deferred<APIResponse> {
            val url = "https://payments.example$path"
            val paramsCopy = authorize(params)

            return get(url, paramsCopy)
        }

        suspend fun post(path: String, params: Map<String, Any>): Deferred<APIResponse> {
            val url = "https://payments.example$path"
            val paramsCopy = authorize(params)

            return post(url, paramsCopy)
        }

        suspend fun put(path: String, params: JSONObject): Deferred<APIResponse> {
            val url = "https://payments.example$path"
            // Only put passes a caller name to authorize; the other three call it with the params
            // alone.
            val paramsCopy = authorize(params, "PayServerAPI")

            return API.put(url, paramsCopy)
        }

        suspend fun delete(path: String, params: Map<String, Any>?): Deferred<APIResponse> {
            val url = "https://payments.example$path"
            val paramsCopy = authorize(params)

            return delete(url, paramsCopy)
        }
    }
}
