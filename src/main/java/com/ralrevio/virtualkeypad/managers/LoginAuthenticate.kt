/*
 * Wraps LoginAPI.authenticate as a suspend callable that takes no arguments.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LoginAPI

internal class LoginAuthenticate {
    suspend operator fun invoke() = LoginAPI.authenticate()
}
