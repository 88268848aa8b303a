/*
 * Reports how many mobile credits remain and refreshes credential information.
 */
package com.ralrevio.virtualkeypad

interface CredentialCheck {
    val remainingMobileCredits: Int
    fun updateCredentialInformation()
}
