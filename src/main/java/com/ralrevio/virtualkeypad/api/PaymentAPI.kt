/*
 * Card and key calls to the payment server, built on the PayServerAPI companion helpers, which add
 * the base URL and authorization.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

class PaymentAPI: PayServerAPI() {

    companion object {

        suspend fun stripeKey(): Deferred<APIResponse> {
            // Both reads pass null params, so only the path selects the data.
            return get("/api/v1/stripe_key", null)
        }

        suspend fun cards(): Deferred<APIResponse> {
            return get("/api/v1/cards", null)
        }

        suspend fun addCard(tokenId: String): Deferred<APIResponse> {
            // The card token from the client is sent under the stripe_token key.
            val params = hashMapOf<String, Any>(
                    "stripe_token" to tokenId
            )

            return post("/api/v1/cards", params)
        }

        suspend fun updateCard(id: String, json: JSONObject): Deferred<APIResponse> {
            val path = "/api/v1/cards/$id"

            return put(path, json)
        }

        suspend fun deleteCard(id: String): Deferred<APIResponse> {
            val path = "/api/v1/cards/$id"

            return delete(path, null)
        }
    }
}
