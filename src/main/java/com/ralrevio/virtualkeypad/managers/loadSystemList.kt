/*
 * Fetches one page of a customer's control systems with the user's auth token and parses the reply
 * into a list.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ControlSystemAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.ControlSystem

internal suspend fun loadSystemList(customerId: Int, appUser: AppUser, page: Int): List<ControlSystem>? {
    // The request is made outside the try, so errors thrown here propagate unmapped.
    val deferred = ControlSystemAPI.get(customerId, page, appUser.authToken)
    val arrayParser = APIParser.v2ArrayParser
    // Failures while awaiting or parsing the response are mapped through the API parser
    return try {
        arrayParser.parse(deferred.await(), ControlSystem::class.java)
    } catch (e: Exception) {
        throw APIParser.errorFor(e)
    }
}
