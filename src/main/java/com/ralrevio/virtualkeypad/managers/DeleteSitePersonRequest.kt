/*
 * Sends a site person's jsonify output with the caller's params to PersonsAPI.batchPersion under
 * the given customer id.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.PersonsAPI
import com.ralrevio.virtualkeypad.models.siteModels.SitePerson

internal suspend fun deleteSitePersonRequest(customerId: Int, person: SitePerson, params: Map<String, Any>) =
		PersonsAPI.batchPersion(customerId, person.jsonify(), params)
