/*
 * Suspend callable that takes no arguments and returns the result of MobileDeviceManager.register.
 */
package com.ralrevio.virtualkeypad.managers

internal class LoginCompleteMobileDevice {
    suspend operator fun invoke() =
        MobileDeviceManager.register()
}
