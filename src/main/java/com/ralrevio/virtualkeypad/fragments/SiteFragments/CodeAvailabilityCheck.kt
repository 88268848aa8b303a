package com.ralrevio.virtualkeypad.fragments.SiteFragments

import com.ralrevio.virtualkeypad.managers.UserCodesManager

/**
 * The security code is read fresh on each check, not kept from construction.
 */
internal class CodeAvailabilityCheck(private val controller: SiteUserEditController, private val id: Int) {
    // Asks whether this user number is free for the credential's security code
    suspend fun check() = UserCodesManager.available(id, controller.credential.securityCode)
}
