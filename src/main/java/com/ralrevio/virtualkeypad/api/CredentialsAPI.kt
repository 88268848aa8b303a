/*
 * Builds the credential endpoint requests as companion functions. Each one puts an id into a /v2
 * path, fills query parameters or a JSON body, and returns the started request as a Deferred for
 * the caller to await. No state is kept between calls.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.helpers.batch
import com.ralrevio.virtualkeypad.models.Credential
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class CredentialsAPI : VKAPI() {
    companion object {
        suspend fun updateCredential(credentialId: Int, credential: Credential): Deferred<APIResponse> {
            val path = "/v2/credentials/" + credentialId
            val json = JSONObject()
            // The credential is nested under a "credential" key, and the query parameters are left
            // empty.
            json.put("credential", credential.jsonify())
            return patch(path, HashMap(), json)
        }

        suspend fun get(ids: List<Int>): List<Deferred<APIResponse>> {
            // Requests the credentials in batches of 100 comma-separated ids
            val paths = ids.asSequence().batch(100)
                    .map { "/v2/credentials/" + it.joinToString(",") }
                    .toList()
            val deferreds = mutableListOf<Deferred<APIResponse>>()
            // One request is started per batch path and the Deferreds keep that order, so results
            // match batches rather than single ids.
            paths.forEach { path ->
                val response = get(path)
                deferreds.add(response)
            }

            return deferreds.toList()
        }

        suspend fun delete(id: Int): Deferred<APIResponse> {
            val path = "/v2/credentials/" + id
            return delete(path)
        }

        suspend fun getPersonsCredentials(id: Int, authToken: String): Deferred<APIResponse> {
            val path = "/v2/persons/" + id + "/credentials"
            val params = mutableMapOf<String, Any>("auth_token" to authToken)
            return get(path, params)
        }

        suspend fun redeemCredential(id: Int, appId: String, authToken: String? = null): Deferred<APIResponse> {
            val path = "/v2/credentials/" + id + "/redeemed"
            val payload = mutableMapOf<String, Any>("app_id" to appId)
            val params = mutableMapOf<String, Any>()
            // auth_token is added only when given, so a null token sends no such key at all.
            if (authToken != null) {
                params["auth_token"] = authToken
            }
            return post(path, payload, params)
        }
    }
}
