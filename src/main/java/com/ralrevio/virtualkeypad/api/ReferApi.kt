/*
 * A singleton object that fetches the referral template for one app user id with a GET and no
 * query parameters.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

object ReferApi : DealerAPI() {

    suspend fun getTemplate(userId: Int): Deferred<APIResponse> {
        return DealerAPI.get(
                "/api/v1/ReferralTemplates/AppUsers/$userId",
                mutableMapOf()
        )
    }
}
