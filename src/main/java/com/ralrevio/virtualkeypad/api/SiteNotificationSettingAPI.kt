/*
 * Lists, shows, creates, updates and deletes the site push registrations of one mobile device.
 * Every path is scoped to SiteManager.currentSite, and when no site is selected each call throws
 * NullPointerException before any request is built. Reads and deletes send only the path. Create
 * and update send the caller's JSON body, each with an empty LinkedHashMap for the query.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.SiteManager
import org.json.JSONObject

class SiteNotificationSettingAPI: VKAPI() {
    companion object {
        /**
         * run only evaluates the block, so the return type is whatever get returns.
         */
        suspend fun get(mobileDeviceId: Int) = run {
            get("/v2/sites/${SiteManager.currentSite?.id ?: throw NullPointerException()}/mobile_devices/$mobileDeviceId/site_push_registrations")
        }

        suspend fun show(mobileDeviceId: Int, notificationId: Int) = run {
            get("/v2/sites/${SiteManager.currentSite?.id ?: throw NullPointerException()}/mobile_devices/$mobileDeviceId/site_push_registrations/$notificationId")
        }

        suspend fun create(mobileDeviceId: Int, body: JSONObject) = run {
            post("/v2/sites/${SiteManager.currentSite?.id ?: throw NullPointerException()}/mobile_devices/$mobileDeviceId/site_push_registrations", body, LinkedHashMap())
        }

        suspend fun update(mobileDeviceId: Int, body: JSONObject, notificationId: Int?) = run {
            // For update, the empty map comes before the body, which is the reverse of the order
            // that create uses.
            patch("/v2/sites/${SiteManager.currentSite?.id ?: throw NullPointerException()}/mobile_devices/$mobileDeviceId/site_push_registrations/$notificationId", LinkedHashMap(), body)
        }

        suspend fun delete(mobileDeviceId: Int, notificationId: Int) = run {
            delete("/v2/sites/${SiteManager.currentSite?.id ?: throw NullPointerException()}/mobile_devices/$mobileDeviceId/site_push_registrations/$notificationId")
        }
    }
}
