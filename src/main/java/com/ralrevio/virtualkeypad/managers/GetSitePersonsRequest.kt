/*
 * Fetches persons for a customer id and site id through PersonsAPI.getPersonsByCustomer.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.PersonsAPI

internal suspend fun getSitePersonsRequest(cId: Int, sId: Int) = PersonsAPI.getPersonsByCustomer(cId, sId)
