package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.UserCode

/**
 * Delete this user code and try to delete its credential
 */
suspend fun deleteUserCode (userCode: UserCode) {
    // Deletes the code first; the credential id is read from the passed object.
    UserCodesManager.delete(userCode)
    CredentialsManager.tryToDelete(userCode.credentialId)
}
