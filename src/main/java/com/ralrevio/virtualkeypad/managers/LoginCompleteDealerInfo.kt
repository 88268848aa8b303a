/*
 * Suspend callable that takes no arguments and returns the result of DealerInfoManager.get.
 */
package com.ralrevio.virtualkeypad.managers

internal class LoginCompleteDealerInfo {
    suspend operator fun invoke() = DealerInfoManager.get()
}
