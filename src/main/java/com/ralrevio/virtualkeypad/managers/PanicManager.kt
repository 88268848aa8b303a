/*
 * Sends a panic of a chosen kind for a control system, with optional coordinates, and suspends
 * until the resulting job finishes.
 */
package com.ralrevio.virtualkeypad.managers

import android.location.Location
import com.ralrevio.virtualkeypad.api.PanicAPI
import com.ralrevio.virtualkeypad.models.ControlSystem

class PanicManager {

    /**
     * Each type carries the one-character code passed to PanicAPI.
     */
    enum class PanicType(val character: String) {
        FIRE("F"),
        BURG("E"),
        POLICE("P")
    }

    companion object {

        suspend fun panic(system: ControlSystem?, panicType: PanicType, location: Location?) {
            // A null system is silently ignored rather than raising an error.
            if (system == null) {
                return
            }

            // Without a location, latitude and longitude are sent as null.
            val deferred = PanicAPI.panic(system.id, panicType.character, location?.latitude, location?.longitude)
            JobStatusManager.waitOnJob(deferred)
        }
    }
}
