/*
 * Registers a push token for a provider and app with the server, keyed by the mobile device's id.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI
import com.ralrevio.virtualkeypad.models.MobileDevice

internal suspend fun registerForPush(provider: SharedVideoManager.Provider, appId: String, token: String, us: MobileDevice) =
        SharedVideoAPI.registerForPush(provider, appId, token, us.id)
