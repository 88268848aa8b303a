/*
 * Forwards provider credentials to SharedVideoAPI.linkAccount, where a null address or port passes
 * through unchanged.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI

suspend internal fun linkProviderAccount(
        provider: SharedVideoManager.Provider,
        email: String, password: String,
        address: String?,
        port: Int?
) = SharedVideoAPI.linkAccount(provider, email, password, address, port)
