package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ControlSystemAPI

object ControlSystemsManager {

    suspend fun showSystem(id: Int?): Any? {
        // A null id returns null without calling the API.
        if (id == null) return null
        val request: suspend () -> Any? = { ControlSystemAPI.show(id) }
        return request()
    }
}
