package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

/**
 * API Class for sending the public alarm store API requests
 */
open class AlarmStoreAPI
    : API() {

    companion object {

        // region Methods

        suspend fun get(path: String, params: Map<String, Any>): Deferred<APIResponse> {
            val url = "https://alarmstore.example$path"
            // Params go through API.authorize before the GET. path must begin with "/" since it is
            // appended straight to the host.
            val authorizedParams = API.authorize(params)
            return API.get(url, authorizedParams)
        }

        // endregion Methods
    }
}
