/*
 * Saves an entry's credential under the credential's own id, not the map key; a null entry or
 * value throws.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.UserCode

suspend fun updateCredentialEntry (entry : Map.Entry<String, Credential?>?) {
    CredentialsManager.update(entry!!.value!!.id, entry.value!!)
}
