package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.UserCode

/**
 * Create the user code, then:
 * - assign the credential to the person
 * - link the code to the credential id of the created user code
 * - update the credential
 */
suspend fun UserOverviewActivity.createCredentialForUserCode (code: UserCode, tempC: Credential?)
{
    // add the pin
    val userCode = UserCodesManager.create(code, code.mobileCredentialJSON)

    // nothing more to do for mobile credentials
    if (tempC?.type === Credential.Type.mobile) return

    // assign the credential for the particular person
    tempC?.personId = person!!.id

    // also need to update this credential with the particular userCode
    code.credentialId = userCode.credentialId
    // For non-mobile codes, tempC and person must be non-null or this throws. The credential id
    // only exists after the create call above, so this update must follow it.
    CredentialsManager.update(userCode.credentialId!!, tempC!!)
}
