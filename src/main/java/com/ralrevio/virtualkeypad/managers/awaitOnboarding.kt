/*
 * Runs the manager's onboarding lookup for a system, returning nothing.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

internal suspend fun awaitOnboarding(system: ControlSystem) {
    ControlSystemsManager.getOnboarding(system)
}
