/*
 * Only when the current system supports mobile credentials, refreshes the current customer and
 * sets both the initial and the available credit counts from its settings. The fields are
 * initialized either way.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.Credential
import com.ralrevio.virtualkeypad.models.Customer

internal suspend fun UserOverviewActivity.initCredits() {
    // Mobile credentials draw on the customer's remaining credit count
    if (Credential.Type.mobile.supported(ControlSystemsManager.currentSystem)) {
        initialCreds = UserManager.loadCustomer(LoginManager.currentUser?.accessibleId, doRefresh = true)
            ?.unikeySettings?.availableCredits ?: 0
        availableCreds = initialCreds
    }

    initFields()
}
