/*
 * Passes a provider to SharedVideoAPI.getIntegratedStatus and returns its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.SharedVideoAPI

suspend internal fun fetchIntegratedStatus(provider: SharedVideoManager.Provider) = SharedVideoAPI.getIntegratedStatus(provider)
