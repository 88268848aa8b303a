/*
 * Serializes the given 2FA settings with jsonify and sends them, with the session token, to
 * LoginAPI.createTfaSettings.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LoginAPI
import com.ralrevio.virtualkeypad.models.TfaSettings

internal class LoginSet2faSettings(
    private val settings: TfaSettings,
    private val sessionToken: String,
) {
    suspend operator fun invoke() =
        LoginAPI.createTfaSettings(settings.jsonify(), sessionToken)
}
