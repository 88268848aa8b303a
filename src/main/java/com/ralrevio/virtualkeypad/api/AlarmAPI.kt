package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred

/**
 * API Class for sending the virtual keypad API requests
 */
class AlarmAPI
    : VKAPI() {

    companion object {
        /**
         * Cancels the current alarm for the control system
         *
         * POST /1/panels/{legacy_id}/cancel_alarm
         *
         * - returns: Deferred APIResponse
         */

        suspend fun cancelAlarm(): Deferred<APIResponse> {
            // Requires a current control system; the !! throws otherwise. The empty POST body is
            // sent once, with no retry.
            val path = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/cancel_alarm"
            return VKAPI.post(path, hashMapOf<String, Any>())
        }

        /**
         *
         * Verifies the current alarm for the control system
         *
         * POST /1/panels/{legacy_id}/verify_alarm
         *
         * - returns: Deferred APIResponse
         */

        suspend fun verifyAlarm(): Deferred<APIResponse> {
            // Same preconditions as cancelAlarm: a current system must exist, and the POST is not
            // retried.
            val path = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/verify_alarm"
            return VKAPI.post(path, hashMapOf<String, Any>())
        }
    }
}
