/*
 * Builds two read-only dealer status lookups on DealerAPI. Each is a GET with an empty query map,
 * and its path holds the dealer id plus either a panel id or a serial number.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class ProgrammingAPI : DealerAPI() {
    companion object {
        suspend fun getSummary(id: Int, panel_id: Int): Deferred<APIResponse> {
            return DealerAPI.get(
                "/api/v1/dealers/$id/AutoActivateStatus/$panel_id",
                hashMapOf()
            )
        }

        suspend fun getConnectStatus(
            id: Int,
            serialNumber: String
        ): Deferred<APIResponse> {
            // The serial number goes into the path exactly as given.
            return DealerAPI.get(
                "/api/v1/dealers/$id/EasyConnectStatus/$serialNumber",
                hashMapOf()
            )
        }
    }
}
