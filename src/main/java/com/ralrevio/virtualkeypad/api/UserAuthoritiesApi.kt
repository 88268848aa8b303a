package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class UserAuthoritiesApi : VKAPI() {

    companion object {
        /**
         * Takes the panel id directly instead of reading the current system.
         */
        suspend fun getAuthorities(id: Int) : Deferred<APIResponse>{
            return VKAPI.get("/v2/panels/$id/user_code_authorities")
        }
    }
}
