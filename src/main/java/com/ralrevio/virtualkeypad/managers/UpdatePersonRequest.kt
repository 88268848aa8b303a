/*
 * Sends a person object to PersonsAPI.updatePerson under the given id and returns that call's
 * result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.PersonsAPI
import com.ralrevio.virtualkeypad.models.Person

internal suspend fun updatePersonRequest(id: Int, person: Person) = PersonsAPI.updatePerson(id, person)
