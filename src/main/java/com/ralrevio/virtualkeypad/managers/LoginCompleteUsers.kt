/*
 * Suspend callable that takes no arguments and returns the result of UserManager.get.
 */
package com.ralrevio.virtualkeypad.managers

internal class LoginCompleteUsers {
    suspend operator fun invoke() =
        UserManager.get()
}
