/*
 * Wraps the v2 CRUD endpoints for event notification details in two parallel sets, one under a
 * site path and one under a panel path. List calls fetch one numbered page at a fixed page size.
 * Create posts a JSON body, update patches with a body and no query options, and show and destroy
 * address a single record by id. Every call returns the Deferred produced by the inherited VKAPI
 * helpers.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

import org.json.JSONObject

class EventNotificationDetailsAPI: VKAPI() {
    companion object {
        /**
         * Lists one page for a site; page_size is fixed at 100, so the caller advances page until
         * it has every record.
         */
        suspend fun getSite(page: Int, siteId: Int): Deferred<APIResponse> {
            val url = "/v2/sites/${siteId}/event_notification_details"

            val params: HashMap<String, Any?> = hashMapOf(
                "page" to page,
                "page_size" to 100
            )

            return get(url, params)
        }
        suspend fun createSite(siteId: Int, jsonObject: JSONObject): Deferred<APIResponse> {
            val url = "/v2/sites/${siteId}/event_notification_details"

            return post(url, jsonObject)
        }
        suspend fun showSite(siteId: Int, id: Int): Deferred<APIResponse> {
            val url = "/v2/sites/${siteId}/event_notification_details/${id}"

            return get(url)
        }
        suspend fun updateSite(siteId: Int, id: Int, jsonObject: JSONObject): Deferred<APIResponse> {
            val url = "/v2/sites/${siteId}/event_notification_details/${id}"

            // The params map stays empty because patch is called with both a query map and a body,
            // and only the body carries data.
            val params: HashMap<String, Any?> = hashMapOf()

            return patch(url, params, jsonObject)
        }
        suspend fun destroySite(siteId: Int, id: Int): Deferred<APIResponse> {
            val url = "/v2/sites/${siteId}/event_notification_details/${id}"

            return delete(url)
        }
        /**
         * Panel counterpart of getSite, with the same fixed page size of 100.
         */
        suspend fun get(page: Int, panelId: Int): Deferred<APIResponse> {
            val url = "/v2/panels/${panelId}/event_notification_details"

            val params: HashMap<String, Any?> = hashMapOf(
                "page" to page,
                "page_size" to 100
            )

            return get(url, params)
        }
        suspend fun create(panelId: Int, jsonObject: JSONObject): Deferred<APIResponse> {
            val url = "/v2/panels/${panelId}/event_notification_details"

            return post(url, jsonObject)
        }
        suspend fun show(panelId: Int, id: Int): Deferred<APIResponse> {
            val url = "/v2/panels/${panelId}/event_notification_details/${id}"

            return get(url)
        }
        suspend fun update(panelId: Int, id: Int, jsonObject: JSONObject): Deferred<APIResponse> {
            val url = "/v2/panels/${panelId}/event_notification_details/${id}"

            // Same empty query map as updateSite, with only the body carrying the changes.
            val params: HashMap<String, Any?> = hashMapOf()

            return patch(url, params, jsonObject)
        }
        suspend fun destroy(panelId: Int, id: Int): Deferred<APIResponse> {
            val url = "/v2/panels/${panelId}/event_notification_details/${id}"

            return delete(url)
        }
    }
}
