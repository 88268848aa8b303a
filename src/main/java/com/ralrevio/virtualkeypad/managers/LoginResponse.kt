/*
 * Holds an email, a password and an optional 2FA option, and passes them to LoginAPI.login when
 * invoked.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LoginAPI
import com.ralrevio.virtualkeypad.models.TfaSession

internal class LoginResponse(
    private val email: String,
    private val password: String,
    private val tfaOption: TfaSession.TFA_OPTION?,
) {
    /**
     * A null option reaches the API as null; otherwise its value is sent.
     */
    suspend operator fun invoke() =
        LoginAPI.login(email, password, tfaOption?.value)
}
