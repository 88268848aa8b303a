/*
 * Fetches one panel's basis record through the dealer API.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class PanelBasisAPI: DealerAPI() {

    companion object {

        suspend fun getBasis(panel_id: Int): Deferred<APIResponse> {

            val path = "/api/v1/PanelBasis/$panel_id/"
            val params = HashMap<String, Any>()


            // The params stay empty, so the panel id travels only in the path.
            return get(path, params)
        }
    }
}
