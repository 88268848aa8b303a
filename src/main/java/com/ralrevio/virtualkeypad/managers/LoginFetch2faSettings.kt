/*
 * Suspend callable that takes no arguments and returns the result of LoginAPI.getTfaSettings.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LoginAPI

internal class LoginFetch2faSettings {
    suspend operator fun invoke() = LoginAPI.getTfaSettings()
}
