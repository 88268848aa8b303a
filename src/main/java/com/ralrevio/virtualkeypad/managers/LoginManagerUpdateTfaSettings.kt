/*
 * Serializes the TfaSettings with jsonify and hands that to LoginAPI.updateTfaSettings, returning
 * its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.LoginAPI
import com.ralrevio.virtualkeypad.models.TfaSettings

internal suspend fun updateTfaSettings(tfaSettings: TfaSettings) = LoginAPI.updateTfaSettings(tfaSettings.jsonify());
