package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.ControlSystemAPI
import kotlinx.coroutines.Deferred
import com.ralrevio.virtualkeypad.models.ControlSystem

/**
 * Looks up onboarding by the system's id and hands back the pending response.
 */
internal suspend fun fetchOnboarding(c: ControlSystem): Deferred<APIResponse> {
    return ControlSystemAPI.getOnboarding(c.id)
}
