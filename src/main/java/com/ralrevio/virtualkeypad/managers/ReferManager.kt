package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.ReferApi
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.User
import com.ralrevio.virtualkeypad.models.UserReferTemplate

object ReferManager {
    
    /**
     * Gets the user's refer a friend template
     * @returns user refer a friend template
     */
    
    suspend fun getTemplate(user: User): UserReferTemplate {
        val response: APIResponse
        // Both request and parse failures are rethrown through APIParser.errorFor.
        try {
            response = ReferApi.getTemplate(user.id).await()
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }

        try {
            // Parses into a fresh instance made by reflection, which needs a no-argument
            // constructor.
            val model = APIParser.plainSingletonParser.parse(response, UserReferTemplate::class.java.newInstance())
            return model as UserReferTemplate
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }
    
    /**
     * Gets the user's refer a friend endpoint
     * @returns user refer a friend endpoint
     */
    
    fun getEndpoint(user: User): String {
        // Built locally, so no request is made.
        return "https://www.refer-portal.example/invite?user_id=${user.id}"
    }
}
