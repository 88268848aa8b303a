/*
 * Polls a fixed pulse JSON endpoint. Each call sends a new random UUID as salt, so every request
 * URL differs, and the 1000 ms timeout makes a check fail fast.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import java.util.UUID

class PulseAPI : API() {
    companion object {
        suspend fun checkPulse(): Deferred<APIResponse> {
            return get(
                "https://pulse.service.example/pulse/pulse.json",
                    mapOf("salt" to UUID.randomUUID().toString()),
                    timeoutMillis = 1000
                    )
        }
    }
}
