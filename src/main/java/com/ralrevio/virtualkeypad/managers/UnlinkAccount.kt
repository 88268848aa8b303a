/*
 * Asks the shared video API to unlink the account for a provider.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI

internal suspend fun unlinkAccount(provider: SharedVideoManager.Provider) = SharedVideoAPI.unlinkAccount(provider)
