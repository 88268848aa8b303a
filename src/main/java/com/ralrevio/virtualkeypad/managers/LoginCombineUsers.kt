/*
 * Holds a token and forwards it to LoginAPI.combine when invoked.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LoginAPI

internal class LoginCombineUsers(private val theirToken: String) {
    suspend operator fun invoke() = LoginAPI.combine(theirToken)
}
