/*
 * Wraps the deletion of one credential as a parameterless suspend action that returns nothing.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.models.Credential

internal class DeleteCredentialAction(private val credential: Credential) : suspend () -> Unit {
  override suspend fun invoke() {
    // Only the credential's id is passed to the manager, not the whole object.
    CredentialsManager.tryToDelete(credential.id)
  }
}
