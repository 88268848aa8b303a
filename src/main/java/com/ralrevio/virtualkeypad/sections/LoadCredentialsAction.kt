/*
 * Parameterless suspend action whose result is the credential list returned by
 * CredentialsManager.getAll.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.models.Credential

internal class LoadCredentialsAction : suspend () -> List<Credential> {
  override suspend fun invoke(): List<Credential> = CredentialsManager.getAll()
}
