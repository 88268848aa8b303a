package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.models.User
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class UserAPI : VKAPI() {

    companion object {
    suspend fun aboutMe() : Deferred<APIResponse> {
    return VKAPI.get("/v2/about_me/")
    }

    /**
     * Uses the same route as aboutMe, but the explicit auth_token decides whose details come back.
     */
    suspend fun aboutWho(token: String) : Deferred<APIResponse> {
    return VKAPI.get("/v2/about_me/", mutableMapOf(Pair("auth_token", token)))
    }

    suspend fun customerInfo(customerId: Int, token: String) : Deferred<APIResponse> {
    return VKAPI.get("/v2/customers/$customerId", mutableMapOf(Pair("auth_token", token)))
    }

    suspend fun customerUsers(customerId: Int, page: Int) : Deferred<APIResponse> {
    // Pages hold 25 users, and page goes out as an Int rather than a string.
    return VKAPI.get("/v2/customers/$customerId/users", mutableMapOf<String, Any>(Pair("page", page), Pair("page_size",25)))
    }

    suspend fun create(customerId: Int, user: User, doAutoGenerate: Boolean = false): Deferred<APIResponse> {
    val json = JSONObject()
    json.put("user", user.jsonify())
    // The flag is sent in the query string as "true" or "false", apart from the JSON body.
    return VKAPI.post("/v2/customers/$customerId/users", json, urlParams = mutableMapOf(Pair("auto_generate_email", doAutoGenerate.toString().toLowerCase())))
    }

    suspend fun update(userId: Int, user: User) : Deferred<APIResponse> {
        val json = JSONObject()
        json.put("user", user.jsonify())
        return VKAPI.put("/v2/users/$userId", json)
    }


    suspend fun resetPassword(email: String): Deferred<APIResponse> {
        val params: Map<String, Any> = hashMapOf("email" to email)
        return VKAPI.post("/v2/users/reset_access", params)
    }
    }
}
