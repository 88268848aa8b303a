/*
 * Passes the uuid and code straight to LoginAPI.submitTfa and returns its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LoginAPI

internal suspend fun submitTfaCode(uuid: String, code: String) = LoginAPI.submitTfa(uuid, code);
