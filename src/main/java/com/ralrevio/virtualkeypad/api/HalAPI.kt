package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class HalAPI : API() {

    companion object {

        suspend fun get(path: String): Deferred<APIResponse> {
            // path is appended straight after "/api/HAL", so it must begin with "/".
            val url = "https://hal.service.example/api/HAL$path"

            val authorizedParams = authorize(HashMap())
            return get(url, authorizedParams)
        }

        suspend fun sync(path: String): Deferred<APIResponse> {
            val url = "https://hal.service.example/api/HAL$path"

            val authorizedParams = authorize(HashMap())
            // Sync is a POST with an empty body; only the path and auth query parameters matter.
            return post(url, HashMap(), authorizedParams)
        }
    }
}
