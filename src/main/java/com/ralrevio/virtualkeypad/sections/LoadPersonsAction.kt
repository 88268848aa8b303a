/*
 * Parameterless suspend action whose result is the person list returned by PersonsManager.getAll,
 * passed back unchanged.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.models.Person

internal class LoadPersonsAction : suspend () -> List<Person> {
  override suspend fun invoke(): List<Person> {
    return PersonsManager.getAll()
  }
}
