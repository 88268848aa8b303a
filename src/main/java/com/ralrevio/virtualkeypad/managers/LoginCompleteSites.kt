/*
 * Suspend callable that takes no arguments and returns the result of SiteManager.get.
 */
package com.ralrevio.virtualkeypad.managers

internal class LoginCompleteSites {
    suspend operator fun invoke() =
        SiteManager.get()
}
