/*
 * Holds an old and a new password and, when invoked, passes both in that order to
 * LoginAPI.changePassword.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LoginAPI

internal class LoginChangePassword(private val oldPassword: String, private val newPassword: String) {
    suspend operator fun invoke() = LoginAPI.changePassword(oldPassword, newPassword)
}
