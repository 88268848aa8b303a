/*
 * Suspend callable that takes no arguments and returns the result of ControlSystemsManager.get.
 */
package com.ralrevio.virtualkeypad.managers

internal class LoginCompleteControlSystems {
    suspend operator fun invoke() =
        ControlSystemsManager.get()
}
