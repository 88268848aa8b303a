/*
 * Singleton that sends the calls for a customer's contacts under one base path: paged listing,
 * create, show, update and destroy. A new call also fetches from the /new path. Each call returns
 * VKAPI's deferred response.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

object ContactApi : VKAPI() {
    suspend fun get(customerId: Int, page: Int): Deferred<APIResponse> {
        val endpoint = "/v2/customers/$customerId/contacts";
        val params = mutableMapOf<String, Any>()
        params["page"] = page
        // Page size is fixed at 100, and only page changes between calls.
        params["page_size"] = 100

        return VKAPI.get(endpoint, params)
    }

    suspend fun create(customerId: Int, body: JSONObject): Deferred<APIResponse> {
        val endpoint = "/v2/customers/$customerId/contacts";

        // Create posts the JSON body as given, with no extra params.
        return VKAPI.post(endpoint, body)
    }

    suspend fun destroy(customerId: Int, contactId: Int): Deferred<APIResponse> {
        val endpoint = "/v2/customers/$customerId/contacts/${contactId}";

        // Destroy sends only the path, with no params.
        return VKAPI.delete(endpoint)
    }

    suspend fun new(customerId: Int): Deferred<APIResponse> {
        val endpoint = "/v2/customers/$customerId/contacts/new";

        return VKAPI.get(endpoint)
    }

    suspend fun show(customerId: Int, contactId: Int): Deferred<APIResponse> {
        val endpoint = "/v2/customers/$customerId/contacts/${contactId}";

        return VKAPI.get(endpoint)
    }

    suspend fun update(customerId: Int, contactId: Int, jsonObject: JSONObject): Deferred<APIResponse> {
        val endpoint = "/v2/customers/$customerId/contacts/${contactId}";

        // Update sends the whole JSON object as the PUT body to the same path that show reads.
        return VKAPI.put(endpoint, jsonObject)
    }

}
