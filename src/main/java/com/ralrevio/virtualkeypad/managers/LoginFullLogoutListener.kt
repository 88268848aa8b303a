/*
 * Reacts to each State it receives, but only on a full logout: it then empties
 * LoginManager.customers and turns off biometric use.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.helpers.BiometricHelper

internal object LoginFullLogoutListener : (State) -> Unit {
    override fun invoke(state: State) {
        if (state.isFullLogout) {
            LoginManager.customers = emptyList()
            BiometricHelper.useBiometric = false
        }
    }
}
