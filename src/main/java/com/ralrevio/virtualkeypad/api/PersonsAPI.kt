/*
 * Creates, reads and updates person records on the v2 API. Single and bulk reads share the
 * string-path get, and bulk ids are split so that each request path stays bounded. Customer
 * listings go through ODataAPI and batch jobs through JobsAPI.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.helpers.batch
import com.ralrevio.virtualkeypad.models.Person
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class PersonsAPI: VKAPI() {

    companion object {

        suspend fun createPerson(credentialId: Int, firstName: String, lastName: String): Deferred<APIResponse> {
            val path = "/v2/credentials/${credentialId}/person"

            // Only the two names are sent; the credential id is carried in the path.
            val params = JSONObject()
                .put("first_name", firstName)
                .put("last_name", lastName)
            
            return post(path, params)
        }

        suspend fun updatePerson(personId: Int, person: Person): Deferred<APIResponse> {
            val path = "/v2/persons/${personId}"

            // The whole jsonify output becomes the PATCH body, with an empty map as the second
            // argument.
            val json = person.jsonify()

            return patch(
                    path,
                    mutableMapOf(),
                    json
            )
        }

        suspend fun get(id: Int): Deferred<APIResponse> {
            val path = "/v2/persons/$id"

            return get(path)
        }

        suspend fun get(ids: List<Int>): List<Deferred<APIResponse>> {
            // Ids are requested in comma-separated groups of at most 100
            val slicedIds = ids.asSequence().batch(100).map { it.joinToString(",") }

            val requests = ArrayList<suspend () -> Deferred<APIResponse>>()
            for (idString in slicedIds) {
                val path = "/v2/persons/$idString"

                requests.add { get(path) }
            }

            // The requests are invoked in order, giving one Deferred per group in the same order
            // as the groups.
            return requests.map { it() }.toList()
        }

        suspend fun updatePhoto(id: Int, params: Map<String, Any>): Deferred<APIResponse> {
            val path = "/v2/persons/${id}/photo"

            // The params pass through authorize before the multipart PUT.
            val paramsCopy = authorize(params)

            return putMultipart(path, paramsCopy)
        }

        suspend fun getPersonsByCustomer(customerId: Int, siteId: Int): Deferred<APIResponse> {
            val path = "/api/v1/persons/GetCustomerPersonsByUser/$customerId"

            val params = mutableMapOf<String, Any>()
            params["site_id"] = siteId

            return ODataAPI.get(path, params)
        }

        suspend fun batchPersion(customerId: Int, json: JSONObject, params: Map<String, Any>): Deferred<APIResponse> {
            val path = "/api/v1/batch/customers/$customerId/x1person"

            return JobsAPI.post(path, json, params)
        }
    }
}
