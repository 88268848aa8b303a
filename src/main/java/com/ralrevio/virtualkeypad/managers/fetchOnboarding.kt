package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.ControlSystemAPI
import com.ralrevio.virtualkeypad.models.ControlSystem

/**
 * Looks up onboarding by the system's id and hands back the untyped result.
 */
internal suspend fun fetchOnboarding(c: ControlSystem): Any? {
    return ControlSystemAPI.getOnboarding(c.id)
}
