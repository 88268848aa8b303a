/*
 * Fetches one person by id through PersonsAPI.get and returns its result unchanged.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.PersonsAPI

internal suspend fun showPersonRequest(id: Int) = PersonsAPI.get(id)
