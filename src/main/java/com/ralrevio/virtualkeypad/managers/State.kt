package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

/**
 * An object to hold the current user's token and associated system.
 *
 * @param isFullLogout Whether this is a full logout.
 */
class State(val isFullLogout: Boolean) {
    /**
     * Both values are captured once, at construction, and never refreshed.
     */
    val token: String? = LoginManager.authToken?.toString()
    val systemId: Int? = ControlSystemsManager.currentSystem?.id
}
